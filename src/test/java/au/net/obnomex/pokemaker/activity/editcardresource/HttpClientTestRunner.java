package au.net.obnomex.pokemaker.activity.editcardresource;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, except that the org.apache.http classes come from the class path (the
 * httpclient library) instead of the few that android-all also holds: android-all's
 * SSLSocketFactory does not fit httpclient 4.5, so the app's https upload stops on it. The class
 * is also named on its own: Robolectric tells sandboxes apart by the classes they leave out, not
 * by the packages, and would otherwise hand this test another class's sandbox.
 */
public class HttpClientTestRunner extends RobolectricTestRunner {

	public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
	}
}
