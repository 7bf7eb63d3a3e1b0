package oracle.oc4j.loader.util;

/**
 *  Marker that Throwable classes implement when a
 *  sub-class implements logic to provide additional
 *  information in a getMessage() or printStackTrace()
 *  method.
 */
public interface AnnotatedThrowable
{
}
