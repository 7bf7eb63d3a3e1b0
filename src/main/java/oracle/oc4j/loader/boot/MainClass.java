package oracle.oc4j.loader.boot;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.oc4j.loader.ClassLoaderQuery;
import oracle.oc4j.loader.util.ClassLoadTracing;

/**
 * The application main class named by the boot configuration, with the
 * name of the loader that loads it and the command line it is given.
 */
public class MainClass
{
	private final String[] args;
	private final String mainClassName;
	private final String mainClassLoaderName;

	public MainClass(final String[] args, final String mainClassName,
		final String mainClassLoaderName)
	{
		this.args = args;
		this.mainClassName = mainClassName;
		this.mainClassLoaderName = mainClassLoaderName;
	}

	/**
	 * Make the latest loader of the main loader's name the context loader
	 * of the current thread.
	 */
	public void setThreadContextLoader()
	{
		Thread.currentThread().setContextClassLoader(
			ClassLoaderQuery.findLatestLoader(mainClassLoaderName));
	}

	/**
	 * Load the main class through the main loader and call its main method
	 * with the whole command line, unless tracing asks to exit after the
	 * loader tree is printed. An exception thrown by main is rethrown as it
	 * is.
	 */
	public void invoke() throws Throwable
	{
		ClassLoadTracing.traceServerStartTime(null);
		if (ClassLoadTracing.traceBootTransfer(mainClassName))
			return;

		final Class mainClass = ClassLoaderQuery.findLatestLoader(
			mainClassLoaderName).loadClass(mainClassName);
		final Method main = mainClass.getMethod("main",
			new Class[] {String[].class});

		try
		{
			main.invoke(null, new Object[] {args});
		}
		catch (final InvocationTargetException e)
		{
			throw e.getCause();
		}
	}
}
