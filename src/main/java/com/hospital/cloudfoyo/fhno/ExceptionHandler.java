/*
 * Builds a plain-text crash report from an uncaught exception and shows it on a separate screen.
 * The report has three sections: the exception's stack trace, then device fields from Build
 * (brand, device, model, ID, product), then firmware fields (SDK, release, incremental). It is
 * passed as the "error" extra to AnotherActivity, and then the process is ended. The Activity
 * given to the constructor is both the Intent's context and the component that starts the report
 * screen.
 */
package com.hospital.cloudfoyo.fhno;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	private final Activity myContext;
	  private final String LINE_SEPARATOR = "\n";
	 
	  public ExceptionHandler(Activity context) {
	    myContext = context;
	  }
	 
	  @Override
	  public void uncaughtException(Thread thread, Throwable exception) {
	    // The stack trace is turned into a string by printing it through a PrintWriter that wraps
	    // a StringWriter.
	    StringWriter stackTrace = new StringWriter();
	    exception.printStackTrace(new PrintWriter(stackTrace));
	    String errorReport = stackTrace.toString();
	 
	    //Add some information about the device and Android version
	    String brand=android.os.Build.BRAND;
	    String device = android.os.Build.DEVICE;
	    String model=android.os.Build.MODEL;
	    String id=android.os.Build.ID;
	    String product=android.os.Build.PRODUCT;
	    
	    String sdk = android.os.Build.VERSION.SDK;
	    String release = android.os.Build.VERSION.RELEASE;
	    String inc = android.os.Build.VERSION.INCREMENTAL;
	 
	    Intent intent=new Intent(myContext,AnotherActivity.class);
	   intent.putExtra("error", "************ CAUSE OF ERROR ************\n\n"
	      + errorReport +
	      
	          "\n************ DEVICE INFORMATION ***********\n"
	      + "Brand: "
	      + brand
	      + "\n"
	      + "Device: "
	      + device
	      + "\n"
	      + "Model: "
	      + model
	      + "\n"
	      + "Id: "
	      + id
	      + "\n"
	      + "Product: "
	      + product
	      + "\n"
	      + "\n************ FIRMWARE ************\n"
	      + "SDK: "
	      + sdk
	      + "\n"
	      + "Release: "
	      + release
		 
	      + "\n"
	      + "Incremental: "
	      + inc
	      + "\n");
	 
	    // The report screen is started before the process is killed, so the launch request is sent
	    // while this Activity is still alive. After that, killProcess and System.exit(10) make
	    // sure control never returns to the code that crashed.
	    myContext.startActivity(intent);
	    android.os.Process.killProcess(android.os.Process.myPid());
	    System.exit(10);
	  }

}
