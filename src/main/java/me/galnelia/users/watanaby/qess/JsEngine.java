/*
 * Wraps a javax.script JavaScript engine for MainActivity and exposes a JsFunctions object to
 * scripts under the name Qess. If setup fails, a toast is shown, put does nothing and get returns
 * null.
 */
package me.galnelia.users.watanaby.qess;

import android.widget.Toast;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class JsEngine {
    private static final String logTag = "QESS-JsEngine";

    ScriptEngine engine;
    MainActivity act;

    JsEngine(final MainActivity act) {
        this.act = act;
        try {
            engine = new ScriptEngineManager().getEngineByName("javascript");
            // Evaluating an empty script makes a missing engine fail here, inside the try, because
            // engine would be null.
            engine.eval("");
            engine.put("Qess", new JsFunctions(act));
        } catch (Exception ex) {
            MyToast.show(act, "Cannot initialize JavaScript Engine", Toast.LENGTH_LONG);
        }
    }

    void put(String key, Object value) {
        if (engine != null) engine.put(key, value);
    }

    Object get(String key) {
        return engine == null ? null : engine.get(key);
    }

    Object eval(String script) {
        Object result = null;
        script = script.replace("\\n", "\n"); // Convert escaped \n to a line feed.
        try {
            // On an error, a dialog shows it and null is returned, so null can mean a failed
            // script or a script whose value is null.
            result = engine.eval(script);
        } catch (Exception ex) {
            act.keyInterpreter.showGeneralDialog0(act.getString(R.string.js_eval_error), ex.toString());
        }
        return result;
    }
}
