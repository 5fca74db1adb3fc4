package com.fenvedex;

import com.fenvedex.o.CFG;
import com.fenvedex.o.CFO;
import com.fenvedex.o.JCL;
import com.fenvedex.o.JEW;
import com.fenvedex.o.LFL;
import com.fenvedex.o.LGR;
import com.fenvedex.o.OSH;
import com.fenvedex.o.SCM;
import com.fenvedex.o.STH;
import com.fenvedex.o.SYH;
import com.fenvedex.o.TYH;
import com.fenvedex.o.UNI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceUnitInfo;

/**
 * JPA/JDO Java Enhancer Agent
 */
public final class JEnhancerAgent extends CFO implements ClassFileTransformer, ClassTransformer {

	/**
	 * loadDynamic replaces this with a logger from the configuration it is given.
	 */
	static LGR ms_logger;

	/** Static initialization. */
	static {
		ms_logger = CFG.f(null).i().a("enhancer.agent");
	}

	/** Persistence units registry, for agent use. */
	final PersistenceUnitInfo m_unitInfo;

	/** Schema managers registry, per class loaders. */
	final WeakHashMap<ClassLoader, SCM> m_schemaManagerMap = new WeakHashMap<>();

	/** An agent instance. */
	public static final JEnhancerAgent THIS = new JEnhancerAgent();

	/** Package-private constructor for a single agent. */
	JEnhancerAgent() {
		super(CFG.f(null));
		m_unitInfo = new UNI("agent.objectdb");
		ms_logger.i("Enhancer Agent started.");
	}

	/** Is this agent already loaded. */
	static boolean ms_isLoaded;

	/** A lock for the loaded flag. */
	static Object ms_lock = new Object();

	/**
	 * The premain Java entry-point invoked by a Java VM.
	 * @param args the agent arguments
	 * @param instrumentation the JVM-provided Instrumentation
	 */
	@SuppressWarnings("unchecked")
	public static void premain (String args, Instrumentation instrumentation) {

		// Register this agent:
		synchronized(ms_lock) {
			// Registering and setting the flag under one lock lets loadDynamic see an already
			// registered agent and skip a second attach.
			instrumentation.addTransformer(THIS);
			ms_isLoaded = true;
		}
	}

	/** A hook for class transformation. */
	public byte[] transform(ClassLoader loader, String className, Class<?> type, ProtectionDomain protection, byte[] buffer) {

		// A null loader means the bootstrap loader; it is replaced before being used as a map key
		// below.
		if (loader == null) loader = TYH.k(); // boot?

		// Dynamic proxy classes, named "$Proxy...", are never transformed.
		if (className != null && !className.startsWith("$Proxy") && TYH.I(STH.j(className))) {

			// Find a schema manager:
			SCM sm;
			// One schema manager per class loader, created on first use. The weak map releases it
			// once the loader is collected. The JVM may transform classes on several threads at
			// once, so the map is used under its own lock.
			synchronized (this.m_schemaManagerMap) {
				sm = this.m_schemaManagerMap.get(loader);
				if (sm == null) {
					sm = new SCM(this.a, this.m_unitInfo, loader);
					this.m_schemaManagerMap.put(loader, sm);
				}
			}

			JCL fs = new JCL(buffer);
			JEW je = new JEW(fs);

			try {
				if (!je.an(sm, false, true)) {
					if (ms_logger != null) ms_logger.d("Not Enhanced: " + className);
					// Returning null tells the JVM to keep the class bytes unchanged.
					return null;
				}
				fs.e();
			}
			catch (RuntimeException rex) {
				if (ms_logger != null) ms_logger.j("Not Enhanced: " + className + ": ", rex);
				// The bytes may be half transformed, so the class is kept as it was.
				return null;
			}

			if (ms_logger != null) ms_logger.i("Type " + className + " has been enhanced");

			return je.aq();
		}
		return null;
	}

	/**
	 * Enhance classes of the running JVM.
	 * This method uses an attach-API to load this class into the running JVM
	 * and invoke the agentmain Java entry-point. If that attach API is not
	 * available in the system, then this method <B>does nothing</B> silently.
	 *
	 * @param cfg a configuration object
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void loadDynamic (CFG cfg) {
		try {
			// Check if already loaded:
			synchronized(ms_lock) {
				// Skips the attach when premain or an earlier attach has already registered the
				// agent.
				if (ms_isLoaded) return;
			}

			ms_logger = cfg.i().a("enhancer.agent");
			ms_logger.i("Starting Enhancer Agent");

			ms_logger.i("JVM: " + SYH.q);
			if (SYH.q < 1.6) return; // attach API is in JDK 6

			// Check VM:
			if (!SYH.o.startsWith("Java HotSpot")) return;

			// Get location:
			File home = new File(System.getProperty("java.home"));
			ms_logger.i("Java Home: " + home);
			// A java.home ending in "jre" lies inside a JDK, whose parent directory holds
			// lib/tools.jar.
			if ("jre".equalsIgnoreCase(home.getName())) {
				home = home.getParentFile();
			}

			// Check tools:
			File toolsJar = new File(new File(home, "lib"), "tools.jar");
			if (!toolsJar.exists()) return;

			// Create a loader:
			URLClassLoader loader = new URLClassLoader(
					new URL[] {toolsJar.toURI().toURL()}, Thread.currentThread().getContextClassLoader());

			// Load the VirtualMachine class. The loader stays open until the agent is loaded, as
			// the attach API loads its provider classes through it on the way:
			Class virtualMachineClass = null;
			// Fails here, caught below, when the attach API is absent.
			virtualMachineClass = loader.loadClass("com.sun.tools.attach.VirtualMachine");

			// Get a JAR:
			LFL jarFile = new LFL(SYH.i());
			// Here a temporary jar holding only a manifest is written, naming this class as
			// Agent-Class.
			if (jarFile.f()) { // IDE

				// Get my name:
				String className = JEnhancerAgent.class.getName();

				jarFile = cfg.z("enhancer-agent_", ".jar");

				ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(jarFile.Zr()));

				ZipEntry entry = new ZipEntry("META-INF/MANIFEST.MF");
				zos.putNextEntry(entry);
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(zos));
				writer.println("Agent-Class: " + className);
				writer.println("Can-Redefine-Classes: true");
				writer.println("Can-Retransform-Classes: true");
				// Closing the writer also closes the zip stream and completes the archive.
				writer.close();
			}
			ms_logger.i("Agent JAR: " + jarFile.Zr());

			// Get our PID:
			String pid = OSH.a();
			ms_logger.i("PID: " + pid);

			// Attach:
			Object vm = virtualMachineClass.getMethod("attach", new Class[] {String.class}).invoke(null, new Object[] {pid});

			// Access my agent-main method:
			virtualMachineClass.getMethod("loadAgent", new Class[] {String.class}).invoke(vm, new Object[] {jarFile.Zr()});

			// The agent stays registered after detaching.
			virtualMachineClass.getMethod("detach").invoke(vm);
			loader.close();
		}
		catch (Throwable t) {
			// Any failure is reported and the method returns with no agent loaded.
			cfg.j("enhancer").e(t);
		}
		return;
	}

	/**
	 * The main Java entry-point when the agent is loaded into a running VM.
	 * @param agentArg the agent argument string
	 * @param instr the JVM-provided Instrumentation
	 */
	@SuppressWarnings("unchecked")
	public static void agentmain (String agentArg, Instrumentation instr) {
		// Goes through premain so both entry points register the same THIS instance and set the
		// flag.
		premain(agentArg, instr);
	}
}
