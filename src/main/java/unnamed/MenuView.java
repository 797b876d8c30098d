/*
 * Contract for panels that paint, take key codes and lay out.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface MenuView {

	public int handleKey(int key);
	public void paint(Graphics g);
	public byte layout(Vector proto);
}
