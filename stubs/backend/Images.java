/*
 * Stand-in for the app's own backend server: the pictures it serves (uploaded photos, users'
 * avatars drawn from their id, preset event covers drawn from their number, and the resizer's
 * scaled copies), made with java.awt.image/ImageIO.
 */
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Images {

	private Images() {
	}

	/** A 5x5 mirrored pattern in a colour, both taken from the user id, so each user keeps one avatar. */
	static byte[] avatar(long userId) throws IOException {
		long h = userId * 0x9E3779B97F4A7C15L;
		h ^= h >>> 29;
		int size = 100;
		int cell = size / 5;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(240, 240, 240));
		g.fillRect(0, 0, size, size);
		g.setColor(Color.getHSBColor((h & 0xFF) / 255f, 0.55f, 0.8f));
		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 3; x++) {
				if (((h >>> (8 + y * 3 + x)) & 1) == 1) {
					g.fillRect(x * cell, y * cell, cell, cell);
					g.fillRect((4 - x) * cell, y * cell, cell, cell);
				}
			}
		}
		g.dispose();
		return png(img);
	}

	/**
	 * A preset event cover (host_url/images/covers/N.png, the numbers of the app's cover picker):
	 * the app's pictures are not the server's to have, so each number gets a band of colours of its own.
	 */
	static byte[] cover(int number) throws IOException {
		int w = 620;
		int h = 300;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		float hue = (number * 0.137f) % 1f;
		for (int y = 0; y < h; y += 20) {
			g.setColor(Color.getHSBColor(hue, 0.45f + 0.3f * y / h, 0.9f - 0.3f * y / h));
			g.fillRect(0, y, w, 20);
		}
		g.dispose();
		return png(img);
	}

	/** The image scaled down to the width (never up), as a JPEG; null when the bytes are no image. */
	static byte[] resize(byte[] data, int width) throws IOException {
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
		if (src == null) {
			return null;
		}
		int w = width > 0 && width < src.getWidth() ? width : src.getWidth();
		int h = Math.max(1, (int) Math.round(src.getHeight() * (double) w / src.getWidth()));
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(dst, "jpg", out);
		return out.toByteArray();
	}

	private static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
