// Part of the platform stand-in: turns the platform's select lists and expressions into PostgreSQL SQL.
package kd.bos.orm.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class Sql {

	private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("case", "when", "then", "else", "end", "and",
			"or", "not", "in", "is", "null", "like", "as", "true", "false", "between", "desc", "asc"));

	/** One item of a select list: its SQL-to-be expression text and its (lower-case) name. */
	public static class Item {
		public final String expr;
		public final String name;

		Item(String expr, String name) {
			this.expr = expr;
			this.name = name;
		}
	}

	public static List<String> tokens(String text) {
		List<String> out = new ArrayList<>();
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			} else if (c == '\'') {
				i++;
				while (i < n && !(text.charAt(i) == '\'' && (i + 1 >= n || text.charAt(i + 1) != '\''))) {
					i += text.charAt(i) == '\'' ? 2 : 1;
				}
				i++;
			} else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
				while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.')) {
					i++;
				}
			} else if ((c == '<' || c == '>' || c == '!') && i + 1 < n && (text.charAt(i + 1) == '=' || text.charAt(i + 1) == '>')) {
				i += 2;
			} else {
				i++;
			}
			out.add(text.substring(start, i));
		}
		return out;
	}

	private static boolean isNumber(String t) {
		return Character.isDigit(t.charAt(0));
	}

	private static boolean isName(String t) {
		char c = t.charAt(0);
		return (Character.isLetter(c) || c == '_') && !KEYWORDS.contains(t.toLowerCase());
	}

	/** The expression with every name replaced through the resolver, numbers without their L. */
	public static String translate(String expr, Function<String, String> resolver) {
		List<String> tokens = tokens(expr);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tokens.size(); i++) {
			String t = tokens.get(i);
			if (isNumber(t)) {
				t = t.replaceAll("[lL]$", "");
			} else if (isName(t) && !(i + 1 < tokens.size() && "(".equals(tokens.get(i + 1)))) {
				t = resolver.apply(t.toLowerCase());
			} else if (KEYWORDS.contains(t.toLowerCase())) {
				t = t.toLowerCase();
			}
			sb.append(sb.length() == 0 ? "" : " ").append(t);
		}
		return sb.toString();
	}

	/** Splits a select list at its top-level commas; each item is "expr [[as] alias]". */
	public static List<Item> items(String list) {
		List<Item> items = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i <= list.length(); i++) {
			char c = i < list.length() ? list.charAt(i) : ',';
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				String text = list.substring(start, i).trim();
				if (!text.isEmpty()) {
					items.add(item(text));
				}
				start = i + 1;
			}
		}
		return items;
	}

	public static List<Item> items(String[] list) {
		return items(String.join(",", list));
	}

	private static Item item(String text) {
		List<String> t = tokens(text);
		int n = t.size();
		if (n >= 3 && "as".equalsIgnoreCase(t.get(n - 2)) && isName(t.get(n - 1))) {
			return new Item(text.substring(0, text.toLowerCase().lastIndexOf(" as ")), t.get(n - 1).toLowerCase());
		}
		if (n >= 2 && isName(t.get(n - 1))) {
			String prev = t.get(n - 2);
			if (isName(prev) || isNumber(prev) || prev.startsWith("'") || ")".equals(prev) || "end".equalsIgnoreCase(prev)) {
				return new Item(text.substring(0, text.lastIndexOf(t.get(n - 1))), t.get(n - 1).toLowerCase());
			}
		}
		return new Item(text, text.toLowerCase());
	}

	public static String quoteName(String name) {
		return '"' + name.toLowerCase() + '"';
	}

	/** A value as an SQL literal (quoted, so that PostgreSQL casts it to the column's type). */
	public static String literal(Object v) {
		if (v == null) {
			return "NULL";
		}
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Date) {
			v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) v);
		} else if (v instanceof java.math.BigDecimal) {
			v = ((java.math.BigDecimal) v).toPlainString();
		}
		return "'" + v.toString().replace("'", "''") + "'";
	}

	public static List<Object> values(Object v) {
		List<Object> out = new ArrayList<>();
		if (v instanceof Collection) {
			out.addAll((Collection<?>) v);
		} else {
			out.add(v);
		}
		return out;
	}
}
