/*
 * Holds the shared state of a one-shot task: subclasses set finished when their work ends, then
 * dispatch passes result to the callback once and release clears callback and result.
 */
package com.b.a.http;

import com.game.engine.core.JsonCallback;

import org.json.JSONObject;

public class BaseTask {

    protected JsonCallback callback = null;
    protected boolean started = false;
    protected boolean finished = false;
    protected JSONObject result = new JSONObject();

    public BaseTask(){

    }

    public boolean isFinished() {
        return this.finished;
    }

    public void start(){

    }

    /**
     * Does nothing until finished is set. A later call finds no callback and result already null.
     */
    public void dispatch(){
        if(this.finished){
            if(this.callback!=null){
                this.callback.onComplete(result);
            }
            release();
        }
    }

    protected void release(){
        this.callback = null;
        this.started = false;
        this.finished = true;
        this.result = null;
    }
}
