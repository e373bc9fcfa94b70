package obbetra.fpuemclgs;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric runner for the app's tests. The JVM defines a package only when one of its classes is
 * loaded, while Android makes them on demand; HoloEverywhere's LayoutInflater.registerPackage (run
 * by FeApp's static block) reads Package.getPackage(name), so the packages it names are defined in
 * the sandbox before the application starts.
 */
public class FeTestRunner extends RobolectricTestRunner {
	private static final String[] PACKAGES = { "android.support.v4.view",
			"org.holoeverywhere.widget", "obbetra.fpuemclgs.widget" };

	public FeTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
			throws Throwable {
		ClassLoader loader = sandbox.getRobolectricClassLoader();
		Method define = ClassLoader.class.getDeclaredMethod("definePackage", String.class,
				String.class, String.class, String.class, String.class, String.class,
				String.class, java.net.URL.class);
		define.setAccessible(true);
		for (String name : PACKAGES) {
			if (loader.getDefinedPackage(name) == null) {
				define.invoke(loader, name, null, null, null, null, null, null, null);
			}
		}
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}
