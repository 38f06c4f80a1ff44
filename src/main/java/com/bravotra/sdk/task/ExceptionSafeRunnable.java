/*
 * Runs a subclass's execute() as a Runnable, skipped when shouldExecute() returns false, and keeps
 * any throwable from escaping run(): exceptions go to ErrorReporter with the stored context.
 */
package com.bravotra.sdk.task;

import android.content.Context;
import android.util.Log;

import com.bravotra.sdk.analytics.ErrorReporter;

public abstract class ExceptionSafeRunnable implements Runnable{

    Context context;

    abstract public void execute();

    public ExceptionSafeRunnable(Context context){
        this.context = context;
    }

    protected boolean shouldExecute(){
        return true;
    }

    @Override
    public void run() {
        try{
            if (!shouldExecute()){
                return;
            }
            execute();
        }catch (Exception e){
            ErrorReporter.report(context, e, null);
        }catch (Throwable e){

            // Errors that are not Exceptions are only logged.
            Log.d("AdBanner", "safeRunnable err "+e.toString());
        }
    }
}
