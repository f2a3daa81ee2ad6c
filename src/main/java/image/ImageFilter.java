/*
 * Stretches a source image to a target size with bilinear interpolation, ignoring the source's
 * aspect ratio.
 */
package image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * 把图片缩放到给定的宽和高
 */
public class ImageFilter {

	private int width;
	private int height;

	public ImageFilter(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * dst 为 null 时新建 RGB 图片并返回
	 */
	public BufferedImage filter(BufferedImage src, BufferedImage dst) {
		// width and height are used only here. A dst that is passed in is drawn at its own size
		// instead, so a 64x48 src drawn into a 100x100 dst fills all 100x100.
		if (dst == null) {
			dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		}
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, dst.getWidth(), dst.getHeight(), null);
		g.dispose();
		return dst;
	}
}
