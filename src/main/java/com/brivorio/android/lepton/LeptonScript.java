/*
 * Holds one timed animation script and the static machinery that builds, plays, jumps and
 * interrupts scripts. A script is a time-ordered list of "at" entries: each can drive the camera
 * between views, move a sequence, run a nested script or set global variables. A script can also
 * have "before" scripts that play first, preconditions that gate playback, and assignments that
 * are applied when it finishes. A script is built from a JSON object, or piece by piece from
 * attribute callbacks that fill the static parsedScript; endScript must run before it can be
 * played. Each frame, the static performScript steps the running scripts through stepCurrent,
 * which moves each one through the waiting-for-before, playing, waiting-for-tasks and finished
 * states. In single-script mode Lepton.RUNNING holds the one active script, and in multi-script
 * mode each script keeps its own state. Progress is reported to the UI as JavaScript strings built
 * with escapeJS.
 */
package com.brivorio.android.lepton;

import android.util.JsonReader;
import android.util.Log;

import java.io.CharArrayReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;

public class LeptonScript
{

	/**
	 * The script under construction. It is set by the JSON constructor and by addScript, and read
	 * by endScript and the add* callbacks, so one script must be finished with endScript before
	 * the next one is started.
	 */
	private static LeptonScript parsedScript;
	
	/**
	 * Playback states. STATE_FINISHED is the initial state, and every change goes through setState
	 * so that RUNNING_COUNT stays consistent.
	 */
	private static final int STATE_WAITING_FOR_BEFORE = 0;
	private static final int STATE_PLAYING = 1;
	private static final int STATE_WAITING_FOR_TASKS = 2;
	private static final int STATE_FINISHED = 3;
	
	public static boolean lastScriptIsInit = false;
	public static float INIT_SCRIPT_THETA;
	public static boolean MULTI_SCRIPT;
	public static boolean VIEW_TRANSITION_FROM_CURRENT = false;  
	public static boolean CURRENT_VIEW_SET = false;
	public static boolean ANIMATION_PAUSED = false;
	public static boolean ANIMATION_PAUSED_BY_MOUSE = false;
	public static boolean TRACE_CURRENT_TIME_MODE = false;
	/**
	 * Number of scripts whose state is not STATE_FINISHED, kept up to date only by setState; in
	 * multi-script mode the static performScript does nothing while it is zero.
	 */
	private static int RUNNING_COUNT = 0;
	
	private final static String TAG = "Lepton";
	
	// variables
	
	private Vector<LeptonAt> ats = new Vector<LeptonAt>();
	/**
	 * Kept equal to ats.size() by every append.
	 */
	private int numAts;

	public String scriptID;
	public boolean isInitScript;

	/**
	 * pre maps a variable to the value testPreconditions requires; assign maps a variable to the
	 * value written when the script finishes.
	 */
	public Hashtable<String, String> pre = null;
	public Hashtable<String, String> assign = null;
	public int numBefores = 0;
	/**
	 * beforeScript and beforeDuration are parallel lists, index for index, and numBefores counts
	 * their entries.
	 */
	private Vector<String> beforeScript = new Vector<String>();
	private Vector<Float> beforeDuration = new Vector<Float>();

	/**
	 * Array copy of ats made by endScript; the stepping loops stop at the first entry whose t
	 * exceeds the current time, so entries are expected in ascending t.
	 */
	private LeptonAt[] atT;
	private int currentState = STATE_FINISHED;
	private float myDuration = 0;
	/**
	 * One flag per at entry, set while that entry still interpolates or runs a nested script, so
	 * that stepCurrent executes it again on later steps.
	 */
	private boolean[] atRunning = null;
	
	private boolean loop;
	public boolean snapOnLoop = false;

	// for computing ats
	private double currentTime = 0.0;
	/**
	 * True when at least one atRunning flag was set during the last pass.
	 */
	private boolean hasRunningAts=false;
	private int currentBeforeIdx = 0;
	/**
	 * Speed factor for the current before script: its duration divided by the requested duration,
	 * so a 4-second script given 2 seconds runs at about 2x.
	 */
	private float currentBeforeRate = 0;
	/**
	 * Scratch result of executeAt, reset on every call.
	 */
	private boolean leaveRunning=false;
	/**
	 * Index of the next at entry that has not fired yet.
	 */
	private int currentAtIdx = 0;
	
	/**
	 * Reads the keys id, pre, assign, before and at from one JSON object. Setting parsedScript
	 * first lets endScript finish this instance; an IOException is printed and leaves a partially
	 * filled script.
	 */
	public LeptonScript(JsonReader reader)
	{
		parsedScript=this;
		try{
			reader.beginObject();
			while(reader.hasNext())
			{
				String name = reader.nextName();

				if(name.equals("id")){
					scriptID = reader.nextString();
					isInitScript = scriptID.equals(Lepton.INIT_SCRIPT_NAME);
				}else if(name.equals("pre")){
					if(pre==null) pre = new Hashtable<String, String>();
					parseVariableValuePairs(reader, pre);
					
				}else if(name.equals("assign")){
					if(assign==null) assign = new Hashtable<String, String>();
					parseVariableValuePairs(reader, assign);
				
				}else if(name.equals("before"))	parseBefores(reader);
				else if(name.equals("at")){
					reader.beginArray();	
					while(reader.hasNext()){	
						// Each LeptonAt reads its own JSON element from the shared reader.
						LeptonAt at = new LeptonAt(reader);
						ats.add(at);
						numAts++;
					}
					reader.endArray();
				}
			}
			reader.endObject();	
		}catch(IOException e){
			e.printStackTrace(System.err);
		}
	}
	
	public LeptonScript(Attributes element)
	{	
		// Only the id is taken from the attributes, with spaces turned into underscores, so "intro
		// scene" becomes "intro_scene"; entries arrive later through addAt, addBefore, addPre and
		// addAssign.
		scriptID = LeptonModel.getStringValue(element, "id", null).replace(" ","_");
		isInitScript = scriptID.equals(Lepton.INIT_SCRIPT_NAME);
		
		pre = null;
		assign = null;
		numBefores = 0;
		beforeScript = new Vector<String>();
		beforeDuration = new Vector<Float>();
		numAts = 0;

		LeptonModel.getIntValue(element, "length", 0);
		currentState = STATE_FINISHED;
		myDuration = 0;
		atRunning = null;
		currentTime = 0.0;
		hasRunningAts = false;
		currentBeforeIdx = 0;
		currentBeforeRate = 0;
		leaveRunning = false;
		currentAtIdx = 0;

	}
	
	/**
	 * Registers the new script under its id, replacing any script with the same id, and makes it
	 * the target of the following add* calls.
	 */
	public static void addScript(Attributes element)
	{
	  	parsedScript = new LeptonScript(element);
	  	Lepton.MODEL.scripts.put(parsedScript.scriptID, parsedScript);
	}

	/**
	 * Parses one script from JSON text. A redefined id is reported on the UI console but still
	 * replaces the old script; endScript then finishes the instance that the constructor stored in
	 * parsedScript.
	 */
	public static void addScriptFromUI(String json) {
		char [] chars = json.toCharArray();
		CharArrayReader charReader = new CharArrayReader(chars);
		JsonReader reader = new JsonReader(charReader);
		
		LeptonScript script = new LeptonScript(reader);
	  	if(Lepton.MODEL.scripts.get(script.scriptID)!=null){
	  		String command = "console.error(\"addScript: script " + escapeJS(script.scriptID) + " redefined\")";
	  		UI.execute(command); 
	  	}

	  	Lepton.MODEL.scripts.put(script.scriptID, script);
	  	LeptonScript.endScript();
	}
	
	/**
	 * Fills hash from an array of {variable, value} objects; this is shared by pre and assign, and
	 * a later duplicate variable overwrites the earlier one.
	 */
	static void parseVariableValuePairs(JsonReader reader, Hashtable<String, String> hash) throws IOException {
		reader.beginArray();
		while(reader.hasNext()){
			String var=null;
			String value="";
			reader.beginObject();
			while(reader.hasNext()){
				String name = reader.nextName();
				if(name.equals("variable")) var = reader.nextString();
				else if(name.equals("value")) value = reader.nextString();
				else {
					// The value of an unknown key is still consumed so the reader stays in step.
					// Entries without a variable are dropped, and a missing value is "".
					reader.nextString();
					String command = "console.error(\"addScript: invalid 'pre' or 'assign'  attribute " + escapeJS(name) + "\")";
		  			UI.execute(command); 
				}
			}
			if(var!=null) hash.put(var, value);
			reader.endObject();
		}
		reader.endArray();
	}
	
	/**
	 * Appends one before entry per object; duration defaults to 0 and is read as a double, then
	 * narrowed to float.
	 */
	private void parseBefores(JsonReader reader) throws IOException {
	  	reader.beginArray();
	  	while(reader.hasNext()){
	  		String script=null;
	  		Float duration=new Float(0);
	  		reader.beginObject();
	  		while(reader.hasNext()){
	  			String name = reader.nextName();
	  			if(name.equals("script")) script = reader.nextString();
	  			else if(name.equals("duration")) duration = new Float(reader.nextDouble());
	  			else {
	  				reader.nextString();
	  				String command = "console.error(\"addScript: invalid 'before' attribute " + escapeJS(name) + "\")";
	  				UI.execute(command); 
	  			}
	  		}
	  		if(script!=null) {
	  			beforeScript.add(script);
	  			beforeDuration.add(duration);
	  			numBefores++;
	  		}
	  		reader.endObject();
	  		
	  	}
		reader.endArray();
	}

	/**
	 * Freezes ats into atT, sizes atRunning to match, and takes the t of the last entry as
	 * myDuration. It must run before playback, because the stepping code indexes both arrays.
	 */
	public static void endScript()
	{
		parsedScript.atT = new LeptonAt[parsedScript.numAts];
		parsedScript.ats.toArray(parsedScript.atT);		
		parsedScript.atRunning = new boolean[parsedScript.numAts];
		if (parsedScript.numAts > 0) parsedScript.myDuration = parsedScript.atT[parsedScript.numAts-1].t;	
	}

	/**
	 * The new entry is not seen by playback until endScript copies ats into atT.
	 */
	public static void addAt(Attributes element)
	{
	  	LeptonAt at = new LeptonAt(element);
	  	parsedScript.ats.add(at);
	  	parsedScript.numAts++;
	}

	/**
	 * Unlike the JSON path, a missing script attribute does not drop the entry; it is stored with
	 * its default value.
	 */
	public static void addBefore(Attributes element)
	{
		String script = LeptonModel.getStringValue(element, "script", "");
		float duration = LeptonModel.getFloatValue(element, "duration", 0);
	  	parsedScript.beforeScript.add(script);
	  	parsedScript.beforeDuration.add(new Float(duration));
	  	parsedScript.numBefores++;
	}

	/**
	 * A repeated variable overwrites the earlier precondition.
	 */
	public static void addPre(Attributes element)
	{
	  	if (parsedScript.pre == null) parsedScript.pre = new Hashtable<String, String>();
	  	String var = LeptonModel.getStringValue(element, "variable", null);
	  	String value = LeptonModel.getStringValue(element, "value", "");
	  	parsedScript.pre.put(var, value);
	}

	
	public static void addAssign(Attributes element)
	{
	  	if (parsedScript.assign == null) parsedScript.assign = new Hashtable<String, String>();
	  	String var = LeptonModel.getStringValue(element, "variable", null);
	  	String value = LeptonModel.getStringValue(element, "value", "");
	  	parsedScript.assign.put(var, value);
	}
	

	/**
	 * Publishes playback progress to the page. In multi-script mode, a per-id object is created
	 * once (tracked by currentScriptTimeDefined), and a negative time clears that id's entry. In
	 * single mode, the id "undefined" clears both globals; for example, ("intro", 1.5) sets
	 * currentScriptID='intro' and currentScriptTime=1.5.
	 */
	public static void postCurrentTime(String id, float time) {
		if (MULTI_SCRIPT) {
			if (!Lepton.MODEL.currentScriptTimeDefined) {
				UI.execute("lepton.currentScriptTime = {};"); //initialize object
				Lepton.MODEL.currentScriptTimeDefined = true;
			}
			if (time < 0)
				UI.execute("lepton.currentScriptTime['" + escapeJS(id) + "']=undefined;");
			else
				UI.execute("lepton.currentScriptTime['" + escapeJS(id) + "']="+time+";");
		} else {
			if (id.equals("undefined") ) {
				UI.execute("lepton.currentScriptID=undefined; lepton.currentScriptTime=undefined;");
			} else {
				UI.execute("lepton.currentScriptID='" + escapeJS(id) + "'; lepton.currentScriptTime="+time+";");
			}
		}
	}

	private static String escapeJS(String s) {
		if (s == null) return "null";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	// Called only when TRACE_CURRENT_TIME_MODE is true
	public static void postScriptPaused(boolean flag) {
		UI.execute("lepton.currentScriptPaused="+flag+";");
	}


/**
 * Pauses only when something can be playing, and only when the animation is not paused yet or was
 * paused by the same source, so a mouse pause is never relabelled as a UI pause. The paused flag
 * is posted only on the transition.
 */
public static void pauseScript(boolean pausedByMouse) {
    if ((Lepton.RUNNING != null || MULTI_SCRIPT) && (!ANIMATION_PAUSED || (ANIMATION_PAUSED_BY_MOUSE == pausedByMouse))) {
      if (TRACE_CURRENT_TIME_MODE && !ANIMATION_PAUSED) {
        postScriptPaused(true);
      }
			ANIMATION_PAUSED = true;
			ANIMATION_PAUSED_BY_MOUSE = pausedByMouse;
    }
}

/**
 * Resumes only when the pause came from the same source. Resetting LAST_TIME keeps the paused
 * interval out of the next frame's delta.
 */
public static void continueScript(boolean pausedByMouse) {
    if ((Lepton.RUNNING != null || MULTI_SCRIPT) && (!ANIMATION_PAUSED || (ANIMATION_PAUSED_BY_MOUSE == pausedByMouse))) {
			if (ANIMATION_PAUSED) { 
				Lepton.LAST_TIME = Lepton.getTime();
				ANIMATION_PAUSED = false;
				if (TRACE_CURRENT_TIME_MODE) {postScriptPaused(false);}
      }
    }
}
	
	/**
	 * RUNNING_COUNT goes up when a script leaves FINISHED and down when it enters it; moves
	 * between the other states leave the count unchanged.
	 */
	private void setState(int newState) {
		if (newState != currentState) {
			if (newState == STATE_FINISHED) RUNNING_COUNT--;
			else if (currentState == STATE_FINISHED) RUNNING_COUNT++;
			
			currentState = newState;
		}
	}

	/**
	 * Returns false and finishes when the preconditions fail and the script is not looping.
	 * Otherwise it rewinds, enters WAITING_FOR_BEFORE and prepares the first before script whose
	 * own prepareToPlay succeeds, skipping those whose preconditions fail.
	 */
	public boolean prepareToPlay() {
		boolean result = false;
	    if (!testPreconditions() && !loop) {
		    setState(STATE_FINISHED);
	    
	    } else {
	    	currentTime = 0.0;
	    	setState(STATE_WAITING_FOR_BEFORE);
	    	clearRunningAts();

	    	if (numBefores > 0) {
	    		LeptonScript scr;
	    		currentBeforeIdx = 0;
	    		while (currentBeforeIdx < numBefores) {
	    			scr = Lepton.MODEL.scripts.get(beforeScript.elementAt(currentBeforeIdx));
	    			currentBeforeRate = 1;
	    			// A negative requested duration keeps the natural speed (rate 1).
	    			if (beforeDuration.elementAt(currentBeforeIdx).floatValue() >= 0) 
	    				currentBeforeRate = 
	    				scr.getDuration()/(beforeDuration.elementAt(currentBeforeIdx).floatValue() + 0.001f); // XXX epsilon for dividing by 0
	    			// stepCurrent resumes from currentBeforeIdx, so the first before script that
	    			// can play is left prepared here.
	    			if (scr.prepareToPlay()) break;
	    			currentBeforeIdx++;
	    		}
	    	}
		    result = true;
	    }
	    
		return result;
	}

	/**
	 * Returns the longer of myDuration and the end of each nested script, measured from its at
	 * time, recursively; for example, myDuration 5 with a 4-second script started at t=3 gives 7.
	 */
	private float getDuration() {
		float dur = myDuration;
		for (int j = 0; j < numAts; j++) {
			if (atT[j].script != null) {
				LeptonScript script = Lepton.MODEL.scripts.get(atT[j].script); 
				float scriptDuration = script.getDuration() + atT[j].t;
				if (scriptDuration > dur)
					dur = scriptDuration;
			}
		}
		
		return dur;

	}
	
	private void clearRunningAts() {
		for (int j = 0; j< numAts; j++) {
			atRunning[j] = false;
		}
		hasRunningAts = false;
	}


	// returns true if the at is still "running" at deltaTime
	public boolean executeAt(final int atIdx, double deltaTime, final double absTime, boolean isJump) {
		if(Lepton.MODEL == null) { 
			return false;
		} 
		
		// The result is true while a nested script or a view interpolation still needs further
		// steps.
		leaveRunning=false;
		final float t = atT[atIdx].t;
		Hashtable<String, String> asgn = atT[atIdx].assign;
		
		// Callers pass deltaTime 0 on first firing and on jumps, so assignments run once per
		// firing and not on re-executions.
		if (deltaTime == 0 && (asgn != null)) {
			// set global vars at t=0
			Enumeration<String> e = asgn.keys();
			while (e.hasMoreElements()) {
				String var=e.nextElement();
				String val=asgn.get(var);
				UI.setGlobalVar(var, val, true);
			}
		}

		String atScript = atT[atIdx].script;
		// A nested script runs on its own local clock: a jump moves it to absTime - t, a first
		// firing prepares it, and later steps advance it until it reports that it has finished.
		if (atScript != null) {
			LeptonScript script = Lepton.MODEL.scripts.get(atScript); 
			leaveRunning=true;
			if (isJump) {
				script.jumpCurrent(absTime - t, false, false);
			} else if (deltaTime == 0 ) {
				script.prepareToPlay();
			} else if (script.stepCurrent(deltaTime)) {
				leaveRunning=false;
			}
		}
		
		int loIdx, hiIdx;
		float interpRatio = 0;
		
		loIdx = atIdx;
		// next is the index of the target entry; when it is not after this entry there is no
		// interpolation and the ratio stays 0.
		hiIdx = atT[atIdx].next;

		LeptonView loView, hiView;

		if (hiIdx > loIdx) {
			final float loTime = t;					
			final float hiTime = atT[hiIdx].t;
			float interpTime = hiTime-loTime;
			interpRatio = 1.0f;
			if (interpTime > 0)	{ // protect against divide by zero
				// For example, with lo t=2, hi t=6 and absTime 3 the ratio is 0.25; absTime 7 is
				// clamped to 1, and equal times give 1 directly.
				interpRatio = (float)((absTime-loTime) / interpTime);
				if (interpRatio > 1.0f) interpRatio = 1.0f;
			}					
		}
		// The entry keeps running until the camera reaches the target view.
		if (hiIdx > loIdx && interpRatio < 1.0) leaveRunning=true;
		
		if (atT[loIdx].view != null) {
			loView = Lepton.MODEL.views.get(atT[loIdx].view);
			if (loView != null) { 
				// CURRENT_VIEW_SET stops the camera copy from happening again while it stays true.
				if (VIEW_TRANSITION_FROM_CURRENT && !CURRENT_VIEW_SET && hiIdx > 0) {
					// start the transition from the current camera view
					loView.copy(LeptonView.CAMERA);
					System.out.println("loView.setCurrent(CAMERA)");
					CURRENT_VIEW_SET = true;
				}
				// Without interpolation hiIdx equals loIdx, so hiView is the same view as loView.
				hiView = null;
				if (atT[hiIdx].view != null) 
					hiView = Lepton.MODEL.views.get(atT[hiIdx].view);
				if (hiView == null || interpRatio < 0.0) 
					LeptonView.CAMERA.setCurrent(loView, false);
				else {
					if (interpRatio >= 1.0)
						LeptonView.CAMERA.setCurrent(hiView, false);
					else
						LeptonView.CAMERA.setInterpolated(loView, hiView, interpRatio);
				}
			}
		}


		if (atT[atIdx].sequence != null) {
			LeptonSequence sequence = Lepton.MODEL.sequences.get(atT[atIdx].sequence);
			if (sequence != null) {
				float loWP, hiWP;
				// The sequence position uses the same ratio as the camera; for example, wp 0.2 to
				// 0.6 at ratio 0.25 gives 0.3. An explicit seqID takes precedence over it.
				loWP = atT[loIdx].wp;
				hiWP = loWP;
				if (hiIdx > loIdx) hiWP = atT[hiIdx].wp;
				String seqID = atT[atIdx].seqID;
				if (seqID != null) {
					sequence.setCurrentID(seqID);
				} else {
					sequence.setCurrentP((hiWP - loWP)*interpRatio + loWP);
				}
			}
		}


		// The flag makes stepCurrent execute this entry again on the next step.
		if (leaveRunning) {
			hasRunningAts = true;
			atRunning[atIdx] = true;
			return true;
		} else {
			atRunning[atIdx] = false;
			return false;
		}
	}

	// The 'snapCamera' parameter snaps the camera after the jump,
	// e.g. when the script is intended to be played instantly.
	
	public boolean jumpCurrent(double time, boolean snapCamera, boolean continueScript) {
		boolean success = true;

		if(Lepton.MODEL == null) { 
			return false;
		}
    	
    // On failed preconditions it returns without changing state or time.
    if (!testPreconditions()) return false;
	
		if (time < 0.0) time = 0.0;

		clearRunningAts();
		int numBefores = beforeScript.size();
		LeptonScript scr;
		// Each before script is jumped to its full end first, so its final camera state and
		// assignments are applied before this script's entries replay.
		for (int i = 0; i < numBefores; i++) {
			scr = Lepton.MODEL.scripts.get(beforeScript.elementAt(i));
			scr.jumpCurrent(scr.getDuration(), false, false);
		}

		currentAtIdx=0;
		// Replays, in order, every entry up to the target time with isJump set, so interpolated
		// views and nested scripts land at that time.
		while (currentAtIdx < numAts && atT[currentAtIdx].t <= time) {
			// You will get here only by jumping, not by stepping
			// so pass deltaTime as 0.0
			executeAt(currentAtIdx, 0.0, time, true);
			currentAtIdx++;
		}

		// There are three outcomes: before the end and continuing means PLAYING; at or past the
		// end with unfinished entries and continuing means WAITING_FOR_TASKS; otherwise the script
		// finishes at once and applies its assignments.
		if (!(time >= myDuration) && continueScript) {
			setState(STATE_PLAYING);
			if (!MULTI_SCRIPT)
				Lepton.RUNNING  = this;

			if (TRACE_CURRENT_TIME_MODE) { 
				postCurrentTime(scriptID, (float)time);
			}
		} else if (hasRunningAts && continueScript) {
			setState(STATE_WAITING_FOR_TASKS);
			if (!MULTI_SCRIPT)
				Lepton.RUNNING  = this;
		} else {
			setAssignments();
			setState(STATE_FINISHED);
			UI.passPreconditions();
			UI.postSceneChange();

			if (TRACE_CURRENT_TIME_MODE) { 
				if (MULTI_SCRIPT)  {
					postCurrentTime(scriptID, -1); 
				} else {
					postCurrentTime("undefined", 0); 
				}
			}
		}

		// currentAtIdx already points past the replayed entries, so later steps continue from this
		// time.
		currentTime = time;
	
		if(snapCamera) LeptonView.CAMERA.snapCamera();

		return success;
	}

	/**
	 * Returns true when the script was already finished or finishes during this step.
	 */
	public boolean stepCurrent(double deltaTime) {
		if(Lepton.MODEL == null) { 
			return false;
		} 
		
		boolean success = false;
	
		if (currentState == STATE_FINISHED)
			return true;


		LeptonScript scr;
		
		// Steps the current before script at its rate and returns false while it is running. Once
		// it finishes, the next before script is prepared and stepped in the same call with the
		// same full delta, and before scripts that fail their preconditions are skipped.
		if (currentState == STATE_WAITING_FOR_BEFORE) {
			boolean prepareScript = false;
			while (currentBeforeIdx < numBefores) {
				scr = Lepton.MODEL.scripts.get(beforeScript.elementAt(currentBeforeIdx));
				if (prepareScript) {
	    			currentBeforeRate = 1;
	    			if (beforeDuration.elementAt(currentBeforeIdx).floatValue() >= 0) 
	    				currentBeforeRate = 
		    				scr.getDuration()/(beforeDuration.elementAt(currentBeforeIdx).floatValue() + 0.001f); // XXX epsilon for dividing by 0
					if (!scr.prepareToPlay()) {
						currentBeforeIdx++;
						continue;
					} 
				}
				boolean finished = scr.stepCurrent(currentBeforeRate*deltaTime);
				if (!finished) return false;
				prepareScript = true;
				currentBeforeIdx++;
			}
			
			// All befores done continue to "PLAYING" state 

			clearRunningAts();
			setState(STATE_PLAYING);
			// This script's own clock starts at 0 once its before scripts are done; the delta of
			// this step is not added to it.
			currentAtIdx = 0;
			currentTime = 0; 
		} else {
			currentTime += deltaTime;
		}

		if (TRACE_CURRENT_TIME_MODE) {postCurrentTime(scriptID, (float)currentTime);}

		
		// Entries that were running are executed again before new ones fire. The flag is cleared
		// first so that only entries still running set it again.
		if (hasRunningAts) { 
			hasRunningAts = false;
			for (int atIdx = 0; atIdx < currentAtIdx; atIdx++) {
				if (atRunning[atIdx]) {
					this.executeAt(atIdx, deltaTime, currentTime, false);
				}
			}
		}
		
		if (currentState == STATE_PLAYING) { 
			// New entries fire only while PLAYING; in WAITING_FOR_TASKS the script only services
			// entries that are already running.
			while (currentAtIdx < numAts && atT[currentAtIdx].t <= currentTime) {
				this.executeAt(currentAtIdx, 0, currentTime, false);
				currentAtIdx++;
			}
		}		
			
		// The test is strict: with myDuration 5, a step that lands exactly on 5 keeps playing, and
		// the next step finishes the script or, if entries are still running, switches it to
		// waiting.
		if (currentTime > myDuration) {
			if (!hasRunningAts) {
				setAssignments();
				setState(STATE_FINISHED);
				success=true;
				UI.passPreconditions();
				UI.postSceneChange();

				if (TRACE_CURRENT_TIME_MODE) { 
					 if (MULTI_SCRIPT)  {
						postCurrentTime(scriptID, -1); 
					} else {
						postCurrentTime("undefined", 0); 
					}
				}

				// Tells the active AR backend that the animation has ended.
				if (Lepton.ARMode()) Lepton.tango.animationEnded();
				if (Lepton.ARCoreMode()) Lepton.arcore.animationEnded();
			} else {
				setState(STATE_WAITING_FOR_TASKS);
			}
		}

		return success;
	}
	
	/**
	 * Hashtable enumeration order is unspecified, so assignments to the same global variables
	 * should not depend on order.
	 */
	private void setAssignments() {
			if(assign!=null){
		
				// set assignments
				Enumeration<String> e=assign.keys();
				while(e.hasMoreElements()){
					String var=e.nextElement();
					String val=assign.get(var);
					UI.setGlobalVar(var, val, true);
				}
			}
	}
	
	/**
	 * In multi-script mode, the id "undefined" interrupts every script that is not finished, and
	 * any other id interrupts only the matching script. In single mode the id is ignored and the
	 * one running script is stopped.
	 */
	public static void interruptScript(String scriptID) {
		if (MULTI_SCRIPT) {
			boolean interrupted = false;
			Enumeration<String> e = Lepton.MODEL.scripts.keys();
			while(e.hasMoreElements()){
				LeptonScript scriptToInterrupt = Lepton.MODEL.scripts.get(e.nextElement());
				if (!scriptID.equals("undefined") && !scriptToInterrupt.scriptID.equals(scriptID)) continue;

				if (scriptToInterrupt.currentState != STATE_FINISHED) { 
					interrupted = true;
					scriptToInterrupt.setState(STATE_FINISHED);
					if (TRACE_CURRENT_TIME_MODE) { 
						postCurrentTime(scriptToInterrupt.scriptID, -1); 
					}					
					Log.d(TAG, "***** Script " + scriptToInterrupt.scriptID + " has been interrupted by Init script");
				}
			}

			if (interrupted) {
      	UI.passPreconditions();
      	UI.postSceneChange();
			}
		} else {
			if(Lepton.RUNNING!=null){
				Log.d(TAG, "***** Interrupt Script " + Lepton.RUNNING.scriptID);
				Lepton.RUNNING.setState(STATE_FINISHED);
				Lepton.RUNNING = null;

      	UI.passPreconditions();
      	UI.postSceneChange();

				if (TRACE_CURRENT_TIME_MODE) { 
					postCurrentTime("undefined", 0);
				}
			}
		}
	}
	
	/**
	 * Multi-script mode counts the script states; single mode checks Lepton.RUNNING.
	 */
	public static boolean isRunning(){
		boolean result = true;
		if (MULTI_SCRIPT) {
			if(runningCount()<=0) result=false;
		} else {
			if(Lepton.RUNNING==null) result=false;
		}
		return result;
	}
	
	/**
	 * In multi-script mode the count is taken from the script states rather than from
	 * RUNNING_COUNT.
	 */
	public static int runningCount() {
		int count = 0;
		if (MULTI_SCRIPT) {
			Enumeration<String> e = Lepton.MODEL.scripts.keys();
			while(e.hasMoreElements()){
				LeptonScript script = Lepton.MODEL.scripts.get(e.nextElement());
				if(script.currentState!=STATE_FINISHED) count++;
			}
		} else {
			count = Lepton.RUNNING==null ? 0 : 1;
		}
		return count;
	}
	
	// returns false if model isn't ready or if script is already running
	public static boolean playScript(String scriptID, boolean snap, boolean loop)
	{
		// The result is true only when the script was prepared and, in single mode, became
		// Lepton.RUNNING.
		boolean result=false;
		
		if(Lepton.MODEL == null) {
			Log.d(TAG, "LeptonScript.playScript('"+scriptID+"') is called before model is loaded");
			return false;
		} 
		
	    if (Lepton.ARMode()) Lepton.tango.animationStarted();
	    if (Lepton.ARCoreMode()) Lepton.arcore.animationStarted();
	    
		UI.setSceneStable(false);

		// Both properties are read again on every play request.
		VIEW_TRANSITION_FROM_CURRENT = UI.getBooleanProp("view-transition-from-current", false);
		TRACE_CURRENT_TIME_MODE = UI.getBooleanProp("get-current-script-time", false);

		LeptonScript scriptToRun = Lepton.MODEL.scripts.get(scriptID);

		if (scriptToRun == null) {
			Log.e(TAG, "***** Invalid script name " + scriptID);
		} else if (scriptToRun.currentState == STATE_FINISHED || scriptToRun.isInitScript){
			lastScriptIsInit = scriptToRun.isInitScript;
			
			try{
				Log.d(TAG, "LeptonScript.playScript('"+scriptID+"') multi-script="+MULTI_SCRIPT+" isInitScript="+scriptToRun.isInitScript);
				if (scriptID != null) {
					// The init script first interrupts every running script.
					if (scriptToRun.isInitScript) interruptScript("undefined");
					// In single mode a new script starts only when nothing is running, unless it
					// is the init script.
					if (Lepton.RUNNING == null || scriptToRun.isInitScript || MULTI_SCRIPT) {
						if (scriptToRun.prepareToPlay()) {
							if (!MULTI_SCRIPT) Lepton.RUNNING = scriptToRun;
							Lepton.LAST_TIME = Lepton.getTime();
							LeptonView.CAMERA.snapAfterChange = snap;
							scriptToRun.loop=loop;
							// Snapping on each loop restart applies only when both snap and loop
							// are true.
							scriptToRun.snapOnLoop = snap & loop;
							result=true;
						} else {
							Log.d(TAG, "scriptToRun.prepareToPlay()=" + scriptToRun.prepareToPlay());
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace(System.out);
			}
		} else {
			Log.d(TAG, "LeptonScript.playScript('"+scriptID+"') is already running");
		}

		return result;
	}


	/**
	 * The delta is the time since the previous frame; advancing LAST_TIME here means each interval
	 * is counted only once.
	 */
	public static void performScript()
	{
		if (ANIMATION_PAUSED || (MULTI_SCRIPT && RUNNING_COUNT == 0)) return;

		double deltaTime = (Lepton.CURRENT_TIME - Lepton.LAST_TIME);

		if (LeptonRenderer.RENDERING_PAUSED) 
			deltaTime = 0; // XXX seems like a hack, trying to get continuous animation advance at the same rate as by-frame animation in the presence of slow rendering in the model

		Lepton.LAST_TIME = Lepton.CURRENT_TIME;
                
    
		// Every script that is not finished is stepped with the same delta.
		if(MULTI_SCRIPT)
		{
			Enumeration<String> e = Lepton.MODEL.scripts.keys();
			while (e.hasMoreElements()) {
				LeptonScript scriptToRun = Lepton.MODEL.scripts.get(e.nextElement());
				// skip scripts that have already finished
				if (scriptToRun.currentState != STATE_FINISHED){
					scriptToRun.performScript(deltaTime);
				}
			}
		} else
		{
			if (Lepton.RUNNING != null)
				  Lepton.RUNNING.performScript(deltaTime);
		}
	}
    
	/**
	 * When a script finishes, it clears Lepton.RUNNING. A looping script is then played again
	 * through playScript, which accepts it because stepCurrent has already set it to FINISHED.
	 */
	public void performScript(double deltaTime)
	{
		boolean finished = stepCurrent(deltaTime);
		if(finished)
		{
			Log.d(TAG, "performScript RUNNING = " + scriptID + " finished");
						
			UI.passPreconditions();
			UI.postSceneChange();
			
			Lepton.RUNNING = null;
			
			if(loop) playScript(scriptID, snapOnLoop, true);
		}
	}

	
	/**
	 * Every pre variable must be present in UI.GLOBAL_VAR with exactly the same string; a missing
	 * variable fails, and a script without pre always passes.
	 */
	public boolean testPreconditions()
	{
    	if(pre!=null){
    		// test preconditions
    		Enumeration<String> e=pre.keys();
    		while(e.hasMoreElements()){
    			String var=e.nextElement();
    			String testVal=pre.get(var);
    			String actualVal=UI.GLOBAL_VAR.get(var);
    			if(actualVal==null || !testVal.equals(actualVal)) return false;
    		}
    	}
    	return true;
	}
	
	/**
	 * The time "undefined" means the full duration, including nested scripts. Only the exact text
	 * "true" enables snapping or continued playback, and a time that is not a number makes
	 * Float.parseFloat throw.
	 */
	public static void jumpToTime(String scriptID, String timeStr, String snapCameraStr, String continueScriptPlayingStr) {
		Log.w(TAG, "Jump To Time " + scriptID + " t=" + timeStr);
		
		LeptonScript scriptToJump = Lepton.MODEL.scripts.get(scriptID);

		if (scriptToJump == null){
			Log.e(TAG, "Invalid script name: " + scriptID);
			return;
		}

		float t;
		
		if (timeStr.equals("undefined"))
			t = scriptToJump.getDuration();
		else
			t = Float.parseFloat(timeStr);
		
		boolean snapCamera = snapCameraStr.equals("true");
		boolean continueScriptPlaying = continueScriptPlayingStr.equals("true");
    
		scriptToJump.jumpCurrent(t, snapCamera, continueScriptPlaying);
	}

	/**
	 * Jumps to the full duration with camera snap and without continued playback, so the script
	 * finishes in this call.
	 */
	public static void playInstantly(String scriptID) {
		jumpToTime(scriptID, "undefined", "true", "false");
	}                               

	/**
	 * Scans the init script's entries from last to first and returns the theta of the last one
	 * that names a view, or 0 if none does.
	 */
	public static float getInitScriptTheta() { 
		float theta = 0;

		LeptonScript init = Lepton.MODEL.scripts.get(Lepton.INIT_SCRIPT_NAME);
    	        LeptonAt at;
        	LeptonView view;
        
	        for (int j = init.atT.length-1; j >= 0; j--) {
      	          at = init.atT[j];
        	        if (at.view != null) {
                	        view = Lepton.MODEL.views.get(at.view);
                	        Log.d(TAG, "Init view  found theta="+view.theta);
                	        theta = view.theta;
                                return theta;
        	        }
	        }
                
		Log.d(TAG, "Init view not found");
      		return theta;
	}
		
}
