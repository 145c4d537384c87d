// The host example: does the console's part for trying the plug-in by hand, and no more.
package host;

import com.intel.dcm.api.helpers.*;
import com.intel.dcm.intf.plugin.helpers.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.*;

import priroto.PluginNm30Impl;

/**
 * Connects, runs each job in turn, disconnects and prints each result as "<job>: <result>". Exit code 0 when all
 * went well, 1 when any step reported an error, threw or timed out, 2 when the plug-in could not be set up.
 */
public class PluginHost {
	static final long TIMEOUT_S = 120;
	static final String[] TELEMETRY_FIELDS = { "inletTemperature", "outletTemperature", "outletAirflow",
			"inletTemperatureExcp", "outletTemperatureExcp", "outletAirflowExcp" };

	public static void main(String[] argv) throws InterruptedException {
		if (argv.length < 1)
			fail("usage: PluginHost <node.properties> [<job>[:arg,arg] ...]   (wait:N sleeps N seconds)");
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(argv[0])) {
			props.load(in);
		} catch (Exception e) {
			fail("cannot read " + argv[0] + ": " + e);
		}
		PluginNm30Impl plugin = new PluginNm30Impl();
		try {
			if (!plugin.setNodeProperties(props))
				fail("setNodeProperties: returned false");
		} catch (Exception e) {
			fail("setNodeProperties: " + error(e));
		}
		boolean ok = run(plugin, "connect", new String[0]);
		for (int i = 1; i < argv.length; i++) {
			String[] job = argv[i].split(":", 2);
			String[] args = job.length < 2 || job[1].isEmpty() ? new String[0] : job[1].split(",", -1);
			if (!job[0].equals("wait"))
				ok &= run(plugin, job[0], args);
			else if (args.length == 1 && args[0].trim().matches("\\d+"))
				Thread.sleep(Long.parseLong(args[0].trim()) * 1000);
			else {
				System.out.println("wait: ERROR IllegalArgumentException: wait takes a number of seconds, not '" + argv[i] + "'");
				ok = false;
			}
		}
		ok &= run(plugin, "disconnect", new String[0]);
		PluginNm30Impl.closeExecutor();
		System.exit(ok ? 0 : 1);
	}

	static void fail(String message) {
		System.err.println(message);
		System.exit(2);
	}

	/** Keeps the first result or error reported through it; later reports are dropped. */
	static final class Waiter implements NodeCommEventHandler {
		final CountDownLatch done = new CountDownLatch(1);
		Object result;
		Throwable error;

		public synchronized int handleEvent(Object result, Throwable error) {
			if (done.getCount() > 0) {
				this.result = result;
				this.error = error;
				done.countDown();
			}
			return 0;
		}
	}

	/** Runs one job and prints its result; false when it reported an error, threw, timed out or was not found. */
	static boolean run(Object plugin, String name, String[] args) throws InterruptedException {
		String label = args.length == 0 ? name : name + "(" + String.join(",", args) + ")";
		Throwable failure = new NoSuchMethodException("no public " + name + "(NodeCommEventHandler"
				+ ", ?".repeat(args.length) + ") that takes these arguments");
		for (Method m : plugin.getClass().getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equals(name) || types.length != args.length + 1 || types[0] != NodeCommEventHandler.class)
				continue;
			Waiter waiter = new Waiter();
			Object[] values = new Object[types.length];
			values[0] = waiter;
			try {
				for (int i = 0; i < args.length; i++)
					values[i + 1] = convert(args[i].trim(), types[i + 1]);
				m.invoke(plugin, values);
			} catch (InvocationTargetException e) {
				failure = e.getCause();
				break;
			} catch (Exception e) {
				failure = e; // an argument that does not convert: try the next overload of this arity
				continue;
			}
			if (!waiter.done.await(TIMEOUT_S, TimeUnit.SECONDS))
				failure = new TimeoutException("no result within " + TIMEOUT_S + " s");
			else if ((failure = waiter.error) == null) {
				String text = text(waiter.result, "");
				System.out.println(label + ":" + (text.startsWith("\n") ? "" : " ") + text);
				return true;
			}
			break;
		}
		System.out.println(label + ": " + error(failure));
		return false;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object convert(String arg, Class<?> type) {
		if (type == int.class)
			return Integer.parseInt(arg);
		if (type == boolean.class && (arg.equals("true") || arg.equals("false")))
			return Boolean.valueOf(arg);
		if (type == String.class)
			return arg;
		if (type.isEnum())
			return Enum.valueOf((Class<? extends Enum>) type, arg);
		String[] policy = arg.split("/");
		if (type == ControlPolicy.class && policy.length == 2) {
			ControlPolicy cp = new ControlPolicy();
			cp.powerLimit = Integer.parseInt(policy[0].trim());
			cp.correctionTime = Integer.parseInt(policy[1].trim());
			return cp;
		}
		throw new IllegalArgumentException("'" + arg + "' is no " + type.getSimpleName()
				+ (type == ControlPolicy.class ? " (limitW/correctionMs)" : ""));
	}

	static String error(Throwable t) {
		return "ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage();
	}

	/** A scalar as one line; anything else as a newline and one line per item, indented one tab deeper than ind. */
	static String text(Object o, String ind) {
		if (o == null || o instanceof Boolean || o instanceof Number || o instanceof CharSequence || o instanceof Enum)
			return String.valueOf(o);
		if (o instanceof Throwable)
			return o.getClass().getSimpleName() + ": " + ((Throwable) o).getMessage();
		if (o instanceof NodeCapabilities)
			return text(((NodeCapabilities) o).getCapabilities(), ind);
		if (o instanceof PluginNm30Impl)
			return fields(o, Arrays.asList(TELEMETRY_FIELDS), ind);
		if (o instanceof MeasurementData || o instanceof SamplingPeriod || o instanceof DynamicCUPSData
				|| o instanceof NodeSysInfo)
			return fields(o, null, ind);
		List<String> lines = new ArrayList<>();
		String in = ind + "\t";
		if (o.getClass().isArray() || o instanceof Collection) {
			List<?> items = o instanceof Collection ? new ArrayList<>((Collection<?>) o)
					: IntStream.range(0, Array.getLength(o)).mapToObj(i -> Array.get(o, i)).collect(Collectors.toList());
			for (int i = 0; i < items.size(); i++) { // an item of several lines is headed by its index
				String item = text(items.get(i), in);
				lines.add(item.startsWith("\n") ? "[" + i + "]" + item : item);
			}
		} else if (o instanceof Map)
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				lines.add(e.getKey() + "=" + text(e.getValue(), in));
		else if (o instanceof Inventory)
			for (InventoryResourceCategory c : list(((Inventory) o).getResourceCategories())) {
				lines.add("category " + c.getType() + properties(c.getProperties(), in + "\t"));
				for (InventoryResource r : list(c.getResources()))
					lines.add("\tresource " + r.getName() + " (" + r.getType() + ")" + properties(r.getProperties(), in + "\t\t"));
			}
		else
			return o.toString();
		return block(lines, ind);
	}

	/** The public instance fields of o, or only the named ones, as name=value lines. */
	static String fields(Object o, List<String> names, String ind) {
		List<String> lines = new ArrayList<>();
		for (Field f : o.getClass().getFields())
			if (!Modifier.isStatic(f.getModifiers()) && (names == null || names.contains(f.getName())))
				try {
					lines.add(f.getName() + "=" + text(f.get(o), ind + "\t"));
				} catch (IllegalAccessException e) {
					lines.add(f.getName() + "=" + error(e));
				}
		return block(lines, ind);
	}

	static String properties(InventoryProperty[] props, String ind) {
		return list(props).stream().map(p -> "\n" + ind + p.getName() + "=" + p.getValue()).collect(Collectors.joining());
	}

	static String block(List<String> lines, String ind) {
		return lines.isEmpty() ? "(none)" : lines.stream().map(l -> "\n" + ind + "\t" + l).collect(Collectors.joining());
	}

	static <T> List<T> list(T[] a) {
		return a == null ? List.of() : Arrays.asList(a);
	}
}
