/*
 * Provides a dialog preference with a seek bar whose integer value is stored in tenths and shown
 * divided by ten, so a stored 25 reads as 2.5. The dialog view is built in code each time it
 * opens. Each bar movement is clamped, shown, persisted and reported to the change listener at
 * once. Closing with a negative result writes back and reports the value held when the dialog
 * opened. The summary is always rebuilt from the persisted value.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener 
{ 
   
    private SeekBar seekBar; 
    private TextView valueView; 
     private TextView headerView;
   
    private String  postfix =null ; 
    /**
     * Lower bound enforced in onProgressChanged; unlike the max and the default, it is not read
     * from XML attributes.
     */
    private int minValue=10; 
   
    private int maxValue=200; 
    private int defaultValue=25; 
    /**
     * pendingValue holds the value at dialog open so that a cancel can restore it.
     */
    private int currentValue=defaultValue, pendingValue=defaultValue;
               

    public SeekBarPreference(Context context, AttributeSet attrs) { 
        super(context, attrs);        
        // postfix, default and max are read from android-namespace attributes, with 25 and 200
        // used when the attributes are absent.
        this.postfix = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "postfix"); 
       this.defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 25);
       this.maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 200);
       updateSummary();
    } 
    
    private void updateSummary()
    {
    	int persistedValue = getPersistedInt(defaultValue); 	
    	// e.g. a persisted 37 gives the summary 3.7.
    	this.setSummary("" + ((float)persistedValue / 10));
    }
   


    @Override 
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
    	// The bar's own range starts at 0, so values below minValue are pushed back up to it:
    	// dragging to 4 sets both the bar and the value to 10.
    	if(value < minValue) {
    		value = minValue;
    		seekBar.setProgress(minValue);
    	} else if(value > maxValue) {
    		value = maxValue;
    		seekBar.setProgress(maxValue);
    	}
        String t = "" + ((float)value / 10);
        valueView.setText(postfix==null?t:t+postfix); 
        // Persisting before notifying lets listeners that read the stored preference see the new
        // value.
        if(this.shouldPersist()) this.persistInt(value); 
        updateSummary();
        this.callChangeListener(Integer.valueOf(value)); 
    } 


    @Override 
    public void onStartTrackingTouch(SeekBar seek){} 


    @Override 
    public void onStopTrackingTouch(SeekBar seek){} 


    @Override 
    protected View onCreateDialogView() { 

    	LinearLayout.LayoutParams params; 
        LinearLayout layout = new LinearLayout(getContext()); 
        layout.setOrientation(LinearLayout.VERTICAL); 
        layout.setPadding(10,5,10,5); 

        headerView = new TextView(getContext());
        layout.addView(headerView);
        
        valueView=new TextView(getContext()); 
        valueView.setGravity(Gravity.CENTER_HORIZONTAL); 
        valueView.setPadding(0, 15, 0,0);
        params= new LinearLayout.LayoutParams( 
                   LinearLayout.LayoutParams.FILL_PARENT, 
                   LinearLayout.LayoutParams.WRAP_CONTENT); 
        layout.addView(valueView, params); 

       
        seekBar=new SeekBar(getContext()); 
        seekBar.setOnSeekBarChangeListener(this); 
       
        seekBar.setPadding(30, 15, 30, 15);
        layout.addView(seekBar, new LinearLayout.LayoutParams( 
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT)); 

       
        // Opening the dialog copies the persisted value into both fields, so the bar starts there
        // and a cancel can restore it.
        if(shouldPersist()) {
        	currentValue = getPersistedInt(defaultValue); 
        	pendingValue=currentValue;
        } else {
        	pendingValue = defaultValue;
        }
        seekBar.setMax(maxValue); 
        seekBar.setProgress(currentValue); 
        updateSummary();
        return layout; 
    } 


    @Override 
    protected void onBindDialogView(View v) { 
        super.onBindDialogView(v); 
       seekBar.setMax(maxValue); 
       seekBar.setProgress(this.currentValue); 
    } 

    @Override 
    protected void onSetInitialValue(boolean restore, Object defaultValue){ 
        super.onSetInitialValue(restore, defaultValue); 
        if(restore) {
        	currentValue = shouldPersist() ? getPersistedInt(this.defaultValue) : 25; 
        } else {
        	currentValue=(Integer)defaultValue; 
        }
        
        updateSummary();
    } 
      

    @Override 
    protected void onDialogClosed(boolean positiveResult){ 
         super.onDialogClosed(positiveResult); 
         // A positive close needs no write, because every change was already persisted in
         // onProgressChanged.
         if(!positiveResult){  

            if(shouldPersist()) persistInt(pendingValue);
         
            this.callChangeListener(Integer.valueOf(pendingValue)); 
         } 
        updateSummary();
     }


  
}
