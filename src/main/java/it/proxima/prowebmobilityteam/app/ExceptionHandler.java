/*
 * Used as a thread's uncaught exception handler: it turns the exception's stack trace plus device
 * and firmware fields from Build into one report string and starts ErrorReportActivity with it in
 * the "error" extra. It then ends the process. The activity given to the constructor serves only
 * as the context for starting that screen.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Activity myContext;
	/**
	 * Separator between report lines, an HTML break tag rather than a newline character.
	 */
	private final String LINE_SEPARATOR = "<br>";

	public ExceptionHandler(Activity context) {
		myContext = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		StringWriter stackTrace = new StringWriter();
		// printStackTrace writes the full trace, including any chained causes, into the
		// StringWriter.
		exception.printStackTrace(new PrintWriter(stackTrace));
		String trace = stackTrace.toString();
		
		String brand = Build.BRAND, device = Build.DEVICE, model = Build.MODEL, id = Build.ID, product = Build.PRODUCT;
		String sdk = Build.VERSION.SDK, release = Build.VERSION.RELEASE, incremental = Build.VERSION.INCREMENTAL;

		Intent intent = new Intent(myContext, ErrorReportActivity.class);
		StringBuilder report = new StringBuilder();
		report.append("************ CAUSE OF ERROR ************");
		report.append(LINE_SEPARATOR);
		report.append(LINE_SEPARATOR);
		report.append(trace);
		report.append(LINE_SEPARATOR);

		report.append("************ DEVICE INFORMATION ***********");
		report.append(LINE_SEPARATOR);
		report.append("Brand: ");
		report.append(brand);
		report.append(LINE_SEPARATOR);
		report.append("Device: ");
		report.append(device);
		report.append(LINE_SEPARATOR);
		report.append("Model: ");
		report.append(model);
		report.append(LINE_SEPARATOR);
		report.append("Id: ");
		report.append(id);
		report.append(LINE_SEPARATOR);
		report.append("Product: ");
		report.append(product);
		report.append(LINE_SEPARATOR);
		report.append(LINE_SEPARATOR);
		report.append("************ FIRMWARE ************");
		report.append(LINE_SEPARATOR);
		report.append("SDK: ");
		report.append(sdk);
		report.append(LINE_SEPARATOR);
		report.append("Release: ");
		report.append(release);
		report.append(LINE_SEPARATOR);
		report.append("Incremental: ");
		report.append(incremental);
		report.append(LINE_SEPARATOR);

		intent.putExtra("error", report.toString());
		// The report screen is started before the process is killed; System.exit with status 10 is
		// a second way out if killProcess has not already ended the process.
		myContext.startActivity(intent);

		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
}
