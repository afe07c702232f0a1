package it.calsalix.manicomix;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Locale;

/**
 * Starts the app the way Android does, with Robolectric as its host and the store stand-in on this
 * machine, then plays the user's steps given as arguments. After the launch and after each step it
 * prints what the screen shows and writes it as a PNG under target/screens.
 *
 * Before the first step: "tablet" (a large screen), "offline" (no connection), "locale:it".
 * Steps: "tab:TEXT", "click:SELECTOR", "longclick:SELECTOR", "select:SPINNER_ID=ENTRY",
 * "scroll:SELECTOR=POSITION" (brings that item of a list or grid on screen),
 * "menu:TITLE", "action:TITLE", "up", "back", "tap:PERCENT" (on a gallery page, 0 to 100 of the
 * screen's width), "online", "offline", "wait". A SELECTOR is a text shown on screen or @id_name,
 * either followed by #n for the n-th match.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	public static void main(String[] args) {
		System.setProperty("app.steps", String.join("\n", args));
		Result result = new JUnitCore().run(AppHost.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String[] steps = System.getProperty("app.steps", "").isEmpty() ? new String[0]
				: System.getProperty("app.steps").split("\n");
		int first = 0;
		while (first < steps.length && steps[first].matches("tablet|offline|locale:.*")) {
			String option = steps[first++];
			if (option.equals("tablet")) {
				RuntimeEnvironment.setQualifiers("sw720dp-w1280dp-h800dp-land");
			} else if (option.equals("offline")) {
				Host.setOnline(false);
			} else {
				Locale.setDefault(new Locale(option.substring("locale:".length())));
			}
		}
		Host host = new Host();
		host.launch();
		show(host, 0, "launch");
		for (int i = first; i < steps.length; i++) {
			play(host, steps[i]);
			show(host, i - first + 1, steps[i]);
		}
	}

	private static void play(Host host, String step) throws Exception {
		int colon = step.indexOf(':');
		String verb = colon < 0 ? step : step.substring(0, colon);
		String arg = colon < 0 ? "" : step.substring(colon + 1);
		switch (verb) {
		case "tab":
			host.tab(arg);
			break;
		case "click":
			host.click(arg);
			break;
		case "scroll":
			host.scrollTo(arg.substring(0, arg.indexOf('=')), Integer.parseInt(arg.substring(arg.indexOf('=') + 1)));
			break;
		case "longclick":
			host.longClick(arg);
			break;
		case "select":
			host.select(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			break;
		case "menu":
			if (!host.menu(arg)) {
				System.out.println("(the menu item " + arg + " is disabled)");
			}
			break;
		case "action":
			host.action(arg);
			break;
		case "up":
			host.up();
			break;
		case "back":
			host.back();
			break;
		case "recreate":
			host.recreate();
			break;
		case "tap":
			host.tapPage(Integer.parseInt(arg));
			break;
		case "online":
		case "offline":
			Host.setOnline(verb.equals("online"));
			host.settle();
			break;
		case "wait":
			Thread.sleep(1000);
			host.settle();
			break;
		default:
			throw new IllegalArgumentException("unknown step " + step);
		}
	}

	private static void show(Host host, int n, String step) throws Exception {
		System.out.println("== " + n + ". " + step);
		System.out.print(host.screen());
		File png = new File("target/screens", String.format("%02d.png", n));
		host.snapshot(png);
		System.out.println("(picture: " + png.getPath() + ")");
	}
}
