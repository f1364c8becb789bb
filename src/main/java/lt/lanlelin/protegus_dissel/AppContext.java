/*
 * Application subclass that stores itself in a static field in onCreate, so getInstance returns
 * null until then, and holds two process-wide flags, logged-in and updating.
 */
package lt.lanlelin.protegus_dissel;

public class AppContext extends android.support.multidex.MultiDexApplication
{
    private static AppContext instance;
    private boolean loggedIn;
    /**
     * Starts false; the Java default for loggedIn is also false.
     */
    private boolean updating = false;

    public static AppContext getInstance()
    {
        return instance;
    }

    public boolean getLoggedIn()
    {
        return this.loggedIn;
    }

    public boolean getUpdating()
    {
        return this.updating;
    }

    public void setLoggedIn(boolean loggedIn)
    {
        this.loggedIn = loggedIn;
    }

    public void setUpdating(boolean v)
    {
        this.updating = v;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }
}
