/*
 * Stand-in for the app's own backend server: reads one part of a multipart/form-data body (the
 * photo that posts/upload receives from the app's UploadFileCommand).
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

final class Multipart {

	static final class Part {
		String name;
		String filename;
		String contentType;
		byte[] data;
	}

	private Multipart() {
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String attribute(String header, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(header);
		return m.find() ? m.group(1) : null;
	}

	/** The part with the given form name, or null. */
	static Part find(byte[] body, String boundary, String name) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int headerStart = pos + delimiter.length + 2;
			int headerEnd = indexOf(body, crlf2, headerStart);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerStart);
			if (headerEnd < 0 || next < 0 || headerEnd > next) {
				return null;
			}
			Part part = new Part();
			for (String line : new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8).split("\r\n")) {
				String lower = line.toLowerCase(Locale.ROOT);
				if (lower.startsWith("content-disposition:")) {
					part.name = attribute(line, "name");
					part.filename = attribute(line, "filename");
				} else if (lower.startsWith("content-type:")) {
					part.contentType = line.substring(13).split(";")[0].trim();
				}
			}
			if (name.equals(part.name)) {
				part.data = Arrays.copyOfRange(body, headerEnd + 4, next);
				return part;
			}
			pos = next + 2;
		}
		return null;
	}
}
