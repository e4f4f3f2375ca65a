package io.toro.integrate;

import groovy.lang.Closure;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopHide;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.context.GloopContextMapWrapper;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class provides groovy methods to evaluate velocity templates.
 */
public final class VelocityMethods {

    /**
     * Static so the static parse methods can reach it, but it is assigned only when the
     * constructor runs, so parse(String, Map) and every overload that delegates to it need this
     * bean to have been created first.
     */
    private static VelocityEngine velocityEngine;

    @Autowired
    VelocityMethods(VelocityEngine esbVelocityEngine) {
        this.velocityEngine = esbVelocityEngine;
    }

    /**
     * This parse method is used to parse velocity closure. A variable called 'esb', which is an
     * instance of GroovyMethods is added to the context
     *
     * @param params   : Contains key value pair to be used in the template
     * @param template : Template to parse
     * @return a parsed string.
     */
    @GloopHide
    @SuppressWarnings("unchecked")
    public static String parse(Map params, Closure<Object> template) {
        StringWriter sw = new StringWriter();
        // Writes into the caller's map: any existing "esb" entry is replaced, and the entry stays
        // in the map after the call returns.
        params.put("esb", new GroovyMethods());

        VelocityContext velocityContext = new VelocityContext(params);
        // Evaluates with the static Velocity singleton, not the injected engine. A closure that
        // returns null throws NullPointerException at toString().
        Velocity.evaluate(velocityContext, sw, "template", template.call().toString());

        return sw.toString();
    }

    /**
     * This parse method is used to parse velocity closure. A variable called 'esb', which is an
     * instance of GroovyMethods is added to the context
     *
     * @param template : Template to parse
     * @param params   : Closure returning the key value pairs to be used in the template
     * @return a parsed string.
     */
    @GloopHide
    @SuppressWarnings("unchecked")
    public static String parse(String template, Closure<Map> params) {
        StringWriter sw = new StringWriter();
        // The map returned by the closure is changed in place by the next line. A null result
        // throws NullPointerException there.
        Map paramMap = params.call();
        paramMap.put("esb", new GroovyMethods());

        VelocityContext velocityContext = new VelocityContext(paramMap);
        // Like the closure-template variant, this uses the static Velocity singleton rather than
        // velocityEngine.
        Velocity.evaluate(velocityContext, sw, "template", template);

        return sw.toString();
    }


    /**
     * Evaluate a velocity template, using all the variables available in the current gloop context.
     *
     * @param template the velocity template
     * @param context  the gloop execution context whose current variables are used in the template
     * @return a parsed string.
     */
    @GloopParameter("Evaluated velocity template")
    @GloopComment("Evaluate a velocity template, using all the variables available in the current gloop context")
    public static String parse(@GloopParameter(
            value = "Velocity template", allowNull = false
    ) String template, GloopExecutionContext context) {
        // Exposes every variable in the current context by passing it to the GloopModel overload
        // below.
        return parse(template, context.getCurrentVariableContext(), context);
    }

    /**
     * Parse a velocity Template. A variable called 'esb' is added to the context
     *
     * @param template the velocity template
     * @param context  the variables that is being mapped in the template
     * @return a parsed string.
     */
    @GloopParameter("Evaluated velocity template")
    @GloopComment("Evaluate a velocity template, using all the variables available in the mapped gloop" +
            " modelVariables mapped belong in a model called context")
    public static String parse(@GloopParameter(
            value = "Velocity template", allowNull = false
    ) String template, @GloopParameter(
            allowExtraProperties = true
    ) GloopModel context, GloopExecutionContext gloopExecutionContext) {
        // The model's properties are copied into a new model, wrapped together with the execution
        // context, and passed on as the variable map.
        return parse(template, new GloopContextMapWrapper(gloopExecutionContext,
                new GloopModel("VelocityContextModel", context.getGloopProperties(), true)
        ));
    }

    /**
     * <p>Parse velocity Template. A variable called 'esb' is added to the context</p>
     *
     * <p><b>Example usage:</b></p>
     *
     * <pre>
     *      def context = ["firstname" : "James", "lastname" : "Greg"]
     *      println 'Hello $firstname $lastname'.parse( context );
     * </pre>
     *
     * @param template the velocity template
     * @param params   the variables that is being mapped in the template
     * @return a parsed string.
     */
    @GloopComment("<p>Parse velocity Template. A variable called 'esb' of this class is added to the context</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "\n" +
            "<pre>\n" +
            "     def context = [\"firstname\" : \"James\", \"lastname\" : \"Greg\"]\n" +
            "     println 'Hello $firstname $lastname'.parse( context );\n" +
            "</pre>")
    @GloopParameter("Evaluated velocity template")
    @SuppressWarnings("unchecked")
    public static String parse(@GloopParameter(
            value = "Velocity template", allowNull = false
    ) String template, @GloopParameter(
            value = "Velocity variables", allowNull = false
    ) Map<String, Object> params) {
        StringWriter sw = new StringWriter();
        // Mutates the caller's map. An existing "esb" key is overwritten, and the added entry is
        // still there after the call.
        params.put("esb", new GroovyMethods());
        // "template" is the log tag Velocity uses in its error and log messages for this
        // evaluation.
        velocityEngine.evaluate(new VelocityContext(params), sw, "template", template);
        return sw.toString();
    }

    /**
     * <p>Parse velocity Template. A variable called 'esb' is added to the context
     * </p>
     * <p><b>Example usage:</b></p>
     *
     * <pre>
     *      'Hello world'.parse();
     * </pre>
     *
     * @param template the velocity template
     * @return a parsed string.
     */
    @GloopComment("<p>Parse velocity Template. A variable called 'esb', which is an instance of this class is added to the context\n" +
            "</p> <p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     'Hello world'.parse();\n" +
            "</pre>")
    public static String parse(@GloopParameter("Velocity Template") String template) {
        // A fresh map per call, so the "esb" entry added downstream never leaks into shared state.
        return parse(template, new HashMap());
    }
}
