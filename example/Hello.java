import oracle.oc4j.loader.ClassLoaderQuery;

/**
 * The example application: prints its arguments and the loader that defined it.
 */
public class Hello
{
	public static void main(String[] args)
	{
		System.out.println("Arguments: " + String.join(" ", args));
		System.out.println("Loaded by: " + ClassLoaderQuery.getLoaderNameFor(Hello.class));
	}
}
