// Stand-in for the app's two servers, reached as an HTTP proxy (http.proxyHost/proxyPort):
// cdn.example serves files from <dataDir>/cdn.example; gif-maker.example's POST
// /biaoqing/make/text/index.php draws the posted text into a transparent PNG with java.awt.
// Run: java stubs/server/stubserver/StubServer.java [port] [dataDir]; tests call start(port, dataDir).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.*;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Requests are routed by host, taken from the absolute URI of a proxied request or else from the
 * Host header without its port. Cdn GETs resolve under cdnRoot, and the normalize and startsWith
 * check turns paths that climb out of it into 404s. The text POST parses the urlencoded body,
 * where a later duplicate key wins. render centres the glyph outline at the origin, rotates it,
 * pads its bounds by the stroke width and only ever scales it down to fit the canvas. Any thrown
 * error becomes a 500 carrying its text, and every exchange is closed.
 */
public class StubServer {
	private static HttpServer server;
	private static Path cdnRoot;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18089, args.length > 1 ? args[1] : "stubs/data");
	}

	/** Listens on 127.0.0.1:port; a second call in the same JVM does nothing. */
	public static synchronized void start(int port, String dataDir) throws IOException {
		if (server != null)
			return;
		System.setProperty("java.awt.headless", "true");
		cdnRoot = Paths.get(dataDir, "cdn.example").toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", StubServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("stub server on 127.0.0.1:" + port);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestURI().getHost();
			if (host == null)
				host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d*$", "");
			String path = String.valueOf(ex.getRequestURI().getPath()), method = ex.getRequestMethod();
			if (host.equalsIgnoreCase("cdn.example") && method.equals("GET")) {
				Path f = cdnRoot.resolve(path.replaceFirst("^/+", "")).normalize();
				if (f.startsWith(cdnRoot) && Files.isRegularFile(f)) {
					send(ex, 200, type(f.toString()), Files.readAllBytes(f));
					return;
				}
			} else if (host.equalsIgnoreCase("gif-maker.example") && method.equals("POST")
					&& path.equals("/biaoqing/make/text/index.php")) {
				Map<String, String> form = new HashMap<>();
				for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
					String[] kv = pair.split("=", 2);
					if (!pair.isEmpty())
						form.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
				}
				if (form.get("text") == null)
					send(ex, 400, "text/plain", "missing text".getBytes(UTF_8));
				else
					send(ex, 200, "image/png", render(form));
				return;
			}
			send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
		} catch (Throwable e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	private static String type(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		return ext.equals("json") ? "application/json; charset=utf-8" : ext.equals("html") ? "text/html; charset=utf-8"
				: ext.equals("gif") || ext.equals("png") ? "image/" + ext : "application/octet-stream";
	}

	private static float num(String s, float def) {
		try {
			return Float.parseFloat(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** "rrggbb" or "aarrggbb", with or without '#'. */
	private static Color color(String s) {
		try {
			String h = s.trim().replaceFirst("^#", "");
			return new Color((int) Long.parseLong(h, 16) | (h.length() == 8 ? 0 : 0xff000000), true);
		} catch (RuntimeException e) {
			return Color.BLACK;
		}
	}

	/** The named font, else SansSerif; else any installed font that can show the whole text. */
	private static Font font(String name, float size, String text) {
		Font f = new Font(name == null ? Font.SANS_SERIF : name, Font.PLAIN, 1);
		if (!f.getFamily().equalsIgnoreCase(f.getName()) && !f.getFontName().equalsIgnoreCase(f.getName()))
			f = new Font(Font.SANS_SERIF, Font.PLAIN, 1);
		if (f.canDisplayUpTo(text) != -1)
			for (Font g : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts())
				if (g.canDisplayUpTo(text) == -1) {
					f = g;
					break;
				}
		return f.deriveFont(Font.PLAIN, size);
	}

	/** The text centred in a w x h PNG (text_area; else the text's size), shrunk to fit, rotated. */
	static byte[] render(Map<String, String> form) throws IOException {
		String text = form.get("text");
		float stroke = Math.max(0, num(form.get("stroke_width"), 0));
		Shape outline = null;
		Rectangle2D b = new Rectangle2D.Double();
		if (!text.isEmpty()) {
			Font font = font(form.get("font_name"), num(form.get("font_size"), 24), text);
			outline = new TextLayout(text, font, new FontRenderContext(null, true, true)).getOutline(null);
			Rectangle2D r = outline.getBounds2D();
			AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(num(form.get("text_angle"), 0)));
			t.translate(-r.getCenterX(), -r.getCenterY());
			outline = t.createTransformedShape(outline);
			b = outline.getBounds2D();
			b.setRect(b.getX() - stroke, b.getY() - stroke, b.getWidth() + 2 * stroke, b.getHeight() + 2 * stroke);
		}
		String[] area = String.valueOf(form.get("text_area")).split(",");
		boolean sized = area.length == 2 && num(area[0], 0) >= 1 && num(area[1], 0) >= 1;
		int w = sized ? (int) num(area[0], 0) : Math.max(1, (int) Math.ceil(b.getWidth()));
		int h = sized ? (int) num(area[1], 0) : Math.max(1, (int) Math.ceil(b.getHeight()));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (outline != null) {
			double scale = Math.min(1, Math.min(w / b.getWidth(), h / b.getHeight()));
			g.translate(w / 2.0, h / 2.0);
			g.scale(scale, scale);
			g.translate(-b.getCenterX(), -b.getCenterY());
			if (stroke > 0) {
				g.setColor(color(form.get("stroke_color")));
				g.setStroke(new BasicStroke(2 * stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g.draw(outline);
			}
			g.setColor(color(form.get("text_color")));
			g.fill(outline);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
