package app.core;

/**
 * Abstract only so it is never instantiated; its one method has an empty body.
 */
public abstract class  NoOpUtil {
    public static void doNothing()
    {

    }
}
