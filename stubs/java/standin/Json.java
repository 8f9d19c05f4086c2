/*
 * Stand-in for the app's web service (the real one cannot be had): the small JSON writer and
 * reader that the stand-in uses. Objects are LinkedHashMaps, arrays are Lists, numbers are Long or
 * Double, JSON null is Java null.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	private Json() {
	}

	/** An object from alternating keys and values; a null value is written as JSON null. */
	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	static List<Object> arr(Object... values) {
		return new ArrayList<Object>(Arrays.asList(values));
	}

	static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(Object value, StringBuilder out) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof String) {
			quote((String) value, out);
		} else if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				out.append("null");
			} else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
				out.append((long) d);
			} else {
				out.append(d);
			}
		} else if (value instanceof Number || value instanceof Boolean) {
			out.append(value);
		} else if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				if (!first) {
					out.append(',');
				}
				first = false;
				quote(e.getKey(), out);
				out.append(':');
				write(e.getValue(), out);
			}
			out.append('}');
		} else if (value instanceof Iterable) {
			out.append('[');
			boolean first = true;
			for (Object o : (Iterable<Object>) value) {
				if (!first) {
					out.append(',');
				}
				first = false;
				write(o, out);
			}
			out.append(']');
		} else {
			quote(value.toString(), out);
		}
	}

	private static void quote(String s, StringBuilder out) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': out.append("\\\""); break;
			case '\\': out.append("\\\\"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\t': out.append("\\t"); break;
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
		}
		out.append('"');
	}

	/** Parses JSON text; throws IllegalArgumentException on malformed input. */
	static Object parse(String text) {
		Reader r = new Reader(text);
		Object value = r.value();
		r.skipSpace();
		if (r.pos != text.length()) {
			throw new IllegalArgumentException("Trailing characters at " + r.pos);
		}
		return value;
	}

	private static final class Reader {
		final String s;
		int pos;

		Reader(String s) {
			this.s = s;
		}

		void skipSpace() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		char peek() {
			skipSpace();
			if (pos >= s.length()) {
				throw new IllegalArgumentException("Unexpected end of JSON");
			}
			return s.charAt(pos);
		}

		void expect(char c) {
			if (peek() != c) {
				throw new IllegalArgumentException("Expected '" + c + "' at " + pos);
			}
			pos++;
		}

		Object value() {
			char c = peek();
			if (c == '{') {
				pos++;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				if (peek() == '}') {
					pos++;
					return map;
				}
				while (true) {
					String key = string();
					expect(':');
					map.put(key, value());
					if (peek() == ',') {
						pos++;
					} else {
						expect('}');
						return map;
					}
				}
			} else if (c == '[') {
				pos++;
				List<Object> list = new ArrayList<Object>();
				if (peek() == ']') {
					pos++;
					return list;
				}
				while (true) {
					list.add(value());
					if (peek() == ',') {
						pos++;
					} else {
						expect(']');
						return list;
					}
				}
			} else if (c == '"') {
				return string();
			} else if (s.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			} else if (s.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			} else if (s.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			int start = pos;
			// Any run of sign, digit, dot and exponent characters is taken as a number, so forms
			// the JSON grammar rejects are read here: "+1" becomes the Double 1.0 and "01" the
			// Long 1.
			while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
				pos++;
			}
			String num = s.substring(start, pos);
			if (num.isEmpty()) {
				throw new IllegalArgumentException("Unexpected character at " + start);
			}
			if (num.matches("-?\\d+")) {
				return Long.valueOf(num);
			}
			return Double.valueOf(num);
		}

		String string() {
			expect('"');
			StringBuilder out = new StringBuilder();
			while (true) {
				if (pos >= s.length()) {
					throw new IllegalArgumentException("Unterminated string");
				}
				char c = s.charAt(pos++);
				if (c == '"') {
					return out.toString();
				}
				if (c == '\\') {
					char e = s.charAt(pos++);
					switch (e) {
					case 'n': out.append('\n'); break;
					case 'r': out.append('\r'); break;
					case 't': out.append('\t'); break;
					case 'b': out.append('\b'); break;
					case 'f': out.append('\f'); break;
					case 'u':
						out.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
						pos += 4;
						break;
					// Any other escaped character is kept as it is, where JSON allows only its
					// listed escapes.
					default: out.append(e);
					}
				} else {
					out.append(c);
				}
			}
		}
	}
}
