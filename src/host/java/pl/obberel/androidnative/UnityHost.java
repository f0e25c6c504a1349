package pl.obberel.androidnative;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Host example, not a test: plays Unity's part and the device's under Robolectric. It sets up a
 * device with Play services, a Google account and the Play Store's billing service, starts the
 * manifest's launcher activity, and calls its public methods by name with string arguments from
 * the file named by -Dcalls, one call a line ("stop" and "start" send the activity to the
 * background and back). It prints every log line, every message to Unity and every screen started,
 * and returns a screen's result to the activity where the screen's stand-in gives one.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
	public static void installPlayServices()
	{
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
	}

	public static void addGoogleAccount()
	{
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("player@example.com", "com.google"));
	}

	/**
	 * Registers the store for the billing service's intent, where bindService and
	 * queryIntentServices find it.
	 */
	public static BillingStore installBillingStore()
	{
		Application application = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(BillingStore.BIND).setPackage("com.android.vending");
		BillingStore store = new BillingStore(application);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";

		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, info);
		return store;
	}

	/**
	 * Starts the manifest's launcher activity as Android does.
	 */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException
	{
		Application application = RuntimeEnvironment.getApplication();
		Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());

		return Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
	}

	/**
	 * Runs what is posted to the main thread until it stays quiet for a while, waiting (at most
	 * about five seconds) for what background threads post.
	 */
	public static void settle() throws InterruptedException
	{
		for (int round = 0, quiet = 0; round < 500 && quiet < 5; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
	}

	/**
	 * Calls the activity's public method of that name that takes as many strings, as Unity's
	 * AndroidJavaObject.Call does.
	 */
	public static void call(Activity activity, String method, String... args) throws Exception
	{
		for (Method candidate : activity.getClass().getMethods())
		{
			if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length
					&& Arrays.stream(candidate.getParameterTypes()).allMatch(type -> type == String.class))
			{
				candidate.invoke(activity, (Object[]) args);
				return;
			}
		}

		throw new NoSuchMethodException(method + " with " + args.length + " string arguments");
	}

	/**
	 * Prints each screen the activity started and hands back the result of those whose stand-in
	 * gives one.
	 */
	public static void answerScreens(Activity activity, BillingStore store) throws Exception
	{
		ShadowActivity shadow = shadowOf(activity);

		for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; )
		{
			System.out.println("Screen started: " + started.intent.getAction() + " (request " + started.requestCode + ")");

			Instrumentation.ActivityResult result = store.answer(started.intent);

			if (result == null)
			{
				result = ConnectionResult.answerSignIn(activity, started.intent);
			}

			if (result != null)
			{
				System.out.println("Screen result: " + result.getResultCode() + " "
						+ (result.getResultData() == null ? "" : result.getResultData().getExtras()));
				shadow.callOnActivityResult(started.requestCode, result.getResultCode(), result.getResultData());
				settle();
			}
		}
	}

	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		installPlayServices();
		addGoogleAccount();
		BillingStore store = installBillingStore();
		ActivityController<? extends Activity> controller = launch();
		Activity activity = controller.get();
		settle();

		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/host/calls.txt"))))
		{
			String[] words = line.trim().split("\\s+");

			if (words[0].isEmpty() || words[0].startsWith("#"))
			{
				continue;
			}

			System.out.println("> " + line.trim());

			try
			{
				if (words[0].equals("stop"))
				{
					controller.pause().stop();
				}
				else if (words[0].equals("start"))
				{
					controller.restart().resume();
				}
				else
				{
					call(activity, words[0], Arrays.copyOfRange(words, 1, words.length));
				}
			}
			catch (InvocationTargetException e)
			{
				System.out.println("Call failed: " + e.getCause());
			}
			catch (NoSuchMethodException e)
			{
				System.out.println("No such method: " + e.getMessage());
			}

			settle();
			answerScreens(activity, store);
		}
	}
}
