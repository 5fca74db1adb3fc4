/*
 * Stand-in for the object database engine's JPQL query (the engine can't be had here). It
 * evaluates the JPQL that the client uses on the objects of an ObjectStore, reading fields by
 * reflection: SELECT x | count(x) FROM E x [LEFT JOIN x.path y]... [WHERE cond [AND cond]...]
 * [ORDER BY path], and DELETE FROM E [x] [WHERE ...]. A condition is "a = b", "a LIKE b" (with
 * %) or "a IN :collection", where a term is a path (x.field, or a bare field of the first
 * variable), a :parameter, or UPPER(term) / LOWER(term). Keywords are read in any case.
 */
package com.fenvedex.jpa;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.TypedQuery;

public final class JpqlQuery implements InvocationHandler {

	private static final Pattern TOKEN = Pattern.compile("\\s*(:?[A-Za-z_][A-Za-z0-9_.]*|[(),=]|\\S)");

	private final ObjectStore store;
	private final List<String> tokens = new ArrayList<>();
	private final Map<String, Object> parameters = new HashMap<>();
	private int position;

	private JpqlQuery(ObjectStore store, String jpql) {
		this.store = store;
		Matcher matcher = TOKEN.matcher(jpql.trim());
		while (matcher.find()) {
			tokens.add(matcher.group(1));
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> TypedQuery<T> create(ObjectStore store, String jpql) {
		return (TypedQuery<T>) Proxy.newProxyInstance(JpqlQuery.class.getClassLoader(),
				new Class<?>[] {TypedQuery.class}, new JpqlQuery(store, jpql));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
			// Only name-keyed parameters work here: JPA's positional setParameter(int, Object) and
			// setParameter(Parameter, Object) pass a key that fails this String cast with
			// ClassCastException.
			case "setParameter":
				parameters.put((String) args[0], args[1]);
				return proxy;
			case "getResultList":
				return select();
			case "getSingleResult":
				List<Object> result = select();
				if (result.isEmpty()) throw new NoResultException();
				if (result.size() > 1) throw new NonUniqueResultException(result.size() + " results");
				return result.get(0);
			// Only DELETE statements run here; a JPQL UPDATE, which JPA's executeUpdate accepts,
			// fails at expect("DELETE").
			case "executeUpdate":
				return delete();
			case "toString":
				return String.join(" ", tokens);
			// Every other TypedQuery method, such as setMaxResults, setFirstResult, setHint or
			// setLockMode, throws here, where JPA applies paging, hints and locking; equals and
			// hashCode, which a proxy also routes to this handler, throw too.
			default:
				throw new UnsupportedOperationException(method.getName());
		}
	}

	/** The rows of a FROM clause: each a map from variable to value. */
	private final class From {
		String root;
		String entity;
		List<String[]> joins = new ArrayList<>();
		Condition where = row -> true;
		String orderBy;
		boolean descending;

		List<Map<String, Object>> rows() {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Object object : store.extent(entity)) {
				Map<String, Object> row = new LinkedHashMap<>();
				row.put(root, object);
				rows.add(row);
			}
			for (String[] join : joins) {
				List<Map<String, Object>> joined = new ArrayList<>();
				for (Map<String, Object> row : rows) {
					List<Object> values = elements(path(join[0], row));
					if (values.isEmpty()) values.add(null);
					for (Object value : values) {
						Map<String, Object> next = new LinkedHashMap<>(row);
						next.put(join[1], value);
						joined.add(next);
					}
				}
				rows = joined;
			}
			rows.removeIf(row -> !where.test(row));
			if (orderBy != null) {
				Comparator<Map<String, Object>> order = Comparator.comparing(
						row -> (Comparable<Object>) path(orderBy, row), Comparator.nullsFirst(Comparator.naturalOrder()));
				rows.sort(descending ? order.reversed() : order);
			}
			return rows;
		}
	}

	private interface Condition {
		boolean test(Map<String, Object> row);
	}

	private interface Term {
		Object value(Map<String, Object> row);
	}

	private List<Object> select() {
		position = 0;
		expect("SELECT");
		boolean count = accept("COUNT");
		if (count) expect("(");
		String variable = next();
		if (count) expect(")");
		expect("FROM");
		List<Map<String, Object>> rows = from().rows();
		List<Object> result = new ArrayList<>();
		if (count) {
			result.add((long) rows.size());
		} else {
			rows.forEach(row -> result.add(row.get(variable)));
		}
		return result;
	}

	private int delete() {
		position = 0;
		expect("DELETE");
		expect("FROM");
		List<Map<String, Object>> rows = from().rows();
		String root = rows.isEmpty() ? null : rows.get(0).keySet().iterator().next();
		int deleted = 0;
		for (Map<String, Object> row : rows) {
			if (store.remove(row.get(root))) deleted++;
		}
		return deleted;
	}

	private From from() {
		From from = new From();
		from.entity = next();
		from.root = peekKeyword() ? from.entity : next();
		while (accept("LEFT")) {
			expect("JOIN");
			from.joins.add(new String[] {next(), next()});
		}
		if (accept("WHERE")) {
			from.where = condition(from.root);
		}
		if (accept("ORDER")) {
			expect("BY");
			from.orderBy = qualify(next(), from.root);
			from.descending = accept("DESC");
			accept("ASC");
		}
		if (position < tokens.size()) {
			throw new IllegalArgumentException("Unexpected '" + tokens.get(position) + "' in " + String.join(" ", tokens));
		}
		return from;
	}

	private Condition condition(String root) {
		Term left = term(root);
		Condition condition;
		if (accept("=")) {
			Term right = term(root);
			condition = row -> same(left.value(row), right.value(row));
		} else if (accept("LIKE")) {
			Term right = term(root);
			condition = row -> like(left.value(row), right.value(row));
		} else {
			expect("IN");
			Term right = term(root);
			condition = row -> elements(right.value(row)).stream().anyMatch(v -> same(left.value(row), v));
		}
		if (accept("AND")) {
			Condition rest = condition(root);
			Condition first = condition;
			return row -> first.test(row) && rest.test(row);
		}
		return condition;
	}

	private Term term(String root) {
		String token = next();
		if (token.startsWith(":")) {
			String name = token.substring(1);
			return row -> {
				if (!parameters.containsKey(name)) throw new IllegalStateException("Parameter " + name + " is not set");
				return parameters.get(name);
			};
		}
		String function = token.toUpperCase(Locale.ROOT);
		if (function.equals("UPPER") || function.equals("LOWER")) {
			expect("(");
			Term inner = term(root);
			expect(")");
			return row -> {
				Object value = inner.value(row);
				if (value == null) return null;
				return function.equals("UPPER") ? value.toString().toUpperCase(Locale.ROOT) : value.toString().toLowerCase(Locale.ROOT);
			};
		}
		String path = qualify(token, root);
		return row -> path(path, row);
	}

	/** A bare field name belongs to the first variable. */
	private static String qualify(String path, String root) {
		return path.contains(".") ? path : root + "." + path;
	}

	private static Object path(String path, Map<String, Object> row) {
		String[] parts = path.split("\\.");
		Object value = row.get(parts[0]);
		for (int i = 1; i < parts.length && value != null; i++) {
			Field field = ObjectStore.field(value.getClass(), parts[i]);
			if (field == null) throw new IllegalArgumentException("No field " + parts[i] + " in " + value.getClass().getName());
			value = ObjectStore.read(value, field);
		}
		return value;
	}

	private static List<Object> elements(Object value) {
		List<Object> elements = new ArrayList<>();
		if (value instanceof Collection) {
			elements.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				elements.add(Array.get(value, i));
			}
		} else if (value != null) {
			elements.add(value);
		}
		return elements;
	}

	private static boolean same(Object a, Object b) {
		if (a == null || b == null) return false;
		if (a instanceof Enum && b instanceof String) return ((Enum<?>) a).name().equals(b);
		if (b instanceof Enum && a instanceof String) return ((Enum<?>) b).name().equals(a);
		return Objects.equals(a, b);
	}

	/**
	 * Only % acts as a wildcard here: JPQL's _ for a single character is matched literally, and an
	 * ESCAPE clause is not parsed at all.
	 */
	private static boolean like(Object value, Object pattern) {
		if (value == null || pattern == null) return false;
		List<String> parts = new ArrayList<>();
		for (String part : pattern.toString().split("%", -1)) {
			parts.add(Pattern.quote(part));
		}
		return Pattern.compile(String.join(".*", parts), Pattern.DOTALL).matcher(value.toString()).matches();
	}

	private boolean peekKeyword() {
		if (position >= tokens.size()) return true;
		String token = tokens.get(position).toUpperCase(Locale.ROOT);
		return token.equals("WHERE") || token.equals("LEFT") || token.equals("ORDER");
	}

	private boolean accept(String keyword) {
		if (position < tokens.size() && tokens.get(position).equalsIgnoreCase(keyword)) {
			position++;
			return true;
		}
		return false;
	}

	private void expect(String keyword) {
		if (!accept(keyword)) {
			throw new IllegalArgumentException("Expected " + keyword + " at " + position + " in " + String.join(" ", tokens));
		}
	}

	private String next() {
		if (position >= tokens.size()) throw new IllegalArgumentException("Unexpected end of " + String.join(" ", tokens));
		return tokens.get(position++);
	}
}
