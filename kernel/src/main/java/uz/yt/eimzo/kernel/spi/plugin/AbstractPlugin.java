/*
 * Base for plugins that expose annotated methods as callable functions. The constructor reflects
 * over the concrete class, turning each Func-annotated method that returns JsonResponse into a
 * function definition with argument metadata. process parses a JSON call, picks a definition by
 * plugin name, function name, argument count and version, checks required arguments, then invokes
 * the method by reflection. getApiDoc renders the same definitions as text. Helpers ask the user
 * for passwords, ID-card PINs and readers through GUI windows, caching passwords in session data
 * with an expiry time.
 */
package uz.yt.eimzo.kernel.spi.plugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.ContextProvider;
import uz.yt.eimzo.kernel.gui.controller.ChooseReaderController;
import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.gui.controller.NotifyType;
import uz.yt.eimzo.kernel.gui.controller.PINCodeFrameController;
import uz.yt.eimzo.kernel.gui.controller.PasswordFrameController;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFunctionCall;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.DebugUtils;

public class AbstractPlugin implements Plugin {

    protected String name;
    protected String description;
    protected Provider provider;
    protected Notifier notifier;
    protected SessionManager sessionManager;
    protected ContextProvider contextProvider;

    /**
     * Read by the Gson builder in the constructor, so the value set here is the one Gson uses; a
     * later change to the field does not reach it.
     */
    protected String dateFormat = "yyyy.MM.dd HH:mm:ss";

    private final Gson gson;

    /**
     * Static and public, so setting it reroutes "pfx" calls to "idcard" for every plugin instance
     * in the process.
     */
    public static boolean FORCE_ID_CARD_INSTEAD_PFX = false;

    public AbstractPlugin(String name, String description) {
        this.name = name;
        this.description = description;
        gson = new GsonBuilder().disableHtmlEscaping()
                .setPrettyPrinting()
                .setDateFormat(dateFormat)
                .create();
        funcDefs = new LinkedList<>();
        // getDeclaredMethods lists only methods declared on the runtime class, not inherited ones,
        // and in no guaranteed order, which also fixes the order of lookup and of the API
        // document.
        Method[] methods = this.getClass().getDeclaredMethods();
        for (Method method : methods) {
            // The return type must be exactly JsonResponse; a method declared to return a subclass
            // is not registered.
            if (method.getReturnType().equals(JsonResponse.class) && method.isAnnotationPresent(Func.class)) {
                Func func = method.getAnnotation(Func.class);
                // An empty annotation name falls back to the Java method name.
                String funcName = func.name().isEmpty() ? method.getName() : func.name();
                FuncDef funcDef = new FuncDef(funcName, func.version(), func.desc(), method);
                funcDefs.add(funcDef);
                Annotation[][] paramAnnots = method.getParameterAnnotations();
                int paramIndex = 0;
                for (Annotation[] aa : paramAnnots) {
                    // Parameters without an Arg annotation get positional names p0, p1, ... and
                    // are required.
                    ArgDef arg = new ArgDef("p" + paramIndex, "", false);
                    for (Annotation a : aa) {
                        if (a.annotationType().equals(Arg.class)) {
                            arg.name = ((Arg) a).name();
                            arg.description = ((Arg) a).desc();
                            arg.optional = ((Arg) a).optional();
                        }
                    }
                    funcDef.args.add(arg);
                    paramIndex++;
                }
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    @Override
    public void setNotifier(Notifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void setContextProvider(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    /**
     * Filled once in the constructor and only read afterwards.
     */
    private final List<FuncDef> funcDefs;

    /**
     * Metadata for one parameter, used for the required-argument check in process and for
     * getApiDoc.
     */
    class ArgDef {
        String name;
        String description;
        boolean optional;

        public ArgDef(String name, String description, boolean optional) {
            this.name = name;
            this.description = description;
            this.optional = optional;
        }
    }

    /**
     * One callable function: its name, version, description, target method, and parameter metadata
     * in declaration order.
     */
    class FuncDef {
        String name;
        String version;
        String description;
        Method method;
        List<ArgDef> args;

        public FuncDef(String name, String version, String description, Method method) {
            this.name = name;
            this.version = version;
            this.description = description;
            this.method = method;
            this.args = new LinkedList<>();
        }
    }

    /**
     * Returns null when the call is for another plugin, has no name, or no definition matches;
     * callers of process receive that null.
     */
    private FuncDef findFuncDef(JsonFunctionCall jfc) {
        String plugin = jfc.getPlugin() == null ? "" : jfc.getPlugin().trim();
        String pluginVersion = jfc.getPluginVersion() == null ? "" : jfc.getPluginVersion().trim();
        String callName = jfc.getName() == null ? "" : jfc.getName().trim();
        String[] arguments = jfc.getArguments() == null ? new String[0] : jfc.getArguments();
        // Unlike the other fields, the call version is not trimmed, so " 1" does not match "1".
        String callVersion = jfc.getVersion() == null ? "" : jfc.getVersion();
        if (!plugin.isEmpty() && !plugin.equals(this.getName())) {
            return null;
        }
        // A non-empty plugin version must equal the call's function version string, not a
        // plugin-level value.
        if (!pluginVersion.isEmpty() && !pluginVersion.equals(callVersion)) {
            return null;
        }
        if (callName.isEmpty()) {
            return null;
        }
        for (FuncDef funcDef : funcDefs) {
            // Overloads are told apart only by argument count, e.g. name "sign" with 2 arguments
            // skips a 3-argument "sign".
            if (funcDef.name.equals(callName) && arguments.length == funcDef.args.size()) {
                // An empty call version takes the first definition with matching name and count; a
                // non-empty one must equal that definition's version exactly.
                if ((!callVersion.isEmpty() && callVersion.equals(funcDef.version)) || callVersion.isEmpty()) {
                    return funcDef;
                }
            }
        }
        return null;
    }


    @Override
    public JsonResponse process(String json) throws FunctionException {
        JsonFunctionCall jfc = gson.fromJson(json, JsonFunctionCall.class);
        // The rename happens before lookup, so a "pfx" call is matched against a plugin named
        // "idcard".
        if (FORCE_ID_CARD_INSTEAD_PFX)
            if (jfc.getPlugin() != null && jfc.getPlugin().equals("pfx")) {
                jfc.setPlugin("idcard");
            }
        FuncDef funcDef = findFuncDef(jfc);
        if (funcDef == null) {
            return null;
        }
        try {
            String[] arguments = jfc.getArguments() == null ? new String[0] : jfc.getArguments();
            for (int i = 0; i < arguments.length; i++) {
                // Null or blank arguments are allowed only in optional positions; the index in the
                // message is zero-based.
                if (arguments[i] == null || arguments[i].trim().isEmpty()) {
                    if (!funcDef.args.get(i).optional) {
                        return new JsonFailResponse(-1, "Обнаружен недействительный аргумент при вызове функции " + jfc.getPlugin() + "." + jfc.getName() + " #" + i);
                    }
                }
            }
            // Arguments are passed as strings, so registered methods need String parameters, or
            // invoke throws IllegalArgumentException, which is returned as JsonRuntimeException; a
            // null argument array is accepted for zero-parameter methods.
            return (JsonResponse) funcDef.method.invoke(this, (Object[]) jfc.getArguments());
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException x) {
            // Unwraps InvocationTargetException so a FunctionException thrown inside the plugin
            // method reaches the caller unchanged.
            Throwable t = x instanceof InvocationTargetException ? x.getCause() : x;
            if (t instanceof FunctionException)
                throw (FunctionException) t;
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    @Override
    public String getApiDoc() {
        // Plugins without a description produce no API document.
        if (description == null || description.trim().isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{").append("\n");
        sb.append("\t\"").append("name").append("\": \"").append(name).append("\",").append("\n");
        sb.append("\t\"").append("description").append("\": \"").append(description).append("\"");
        if (!funcDefs.isEmpty()) {
            sb.append(",\n");
            sb.append("\t\"").append("functions").append("\": ").append("[");
            for (Iterator<FuncDef> it0 = funcDefs.iterator(); it0.hasNext(); ) {
                FuncDef funcDef = it0.next();
                sb.append("{").append("\n");
                sb.append("\t\t\"").append("name").append("\": \"").append(funcDef.name).append("\",").append("\n");
                sb.append("\t\t\"").append("version").append("\": \"").append(funcDef.version).append("\",").append("\t\n");
                sb.append("\t\t\"").append("description").append("\": \"").append(funcDef.description).append("\",").append("\n");
                sb.append("\t\t\"").append("arguments").append("\": ").append("[");
                if (!funcDef.args.isEmpty()) {
                    for (Iterator<ArgDef> it = funcDef.args.iterator(); it.hasNext(); ) {
                        ArgDef argDef = it.next();
                        sb.append("{").append("\n");
                        sb.append("\t\t\t\"").append("name").append("\" : \"").append(argDef.name).append("\",\n");
                        // The optional flag is written as a quoted string "true" or "false", not a
                        // JSON boolean.
                        sb.append("\t\t\t\"").append("optional").append("\" : \"").append(argDef.optional).append("\",\n");
                        sb.append("\t\t\t\"").append("description").append("\" : \"").append(argDef.description).append("\"\n");
                        sb.append("\t\t}").append(it.hasNext() ? "," : "");
                    }
                    // Both branches close the arguments array the same way before the plugin name
                    // is added.
                    sb.append("],").append("\n");
                } else {
                    sb.append("],\n");
                }
                sb.append("\t\t\"").append("plugin").append("\": \"").append(name).append("\"\n");
                sb.append("\t").append("}").append(it0.hasNext() ? "," : "");
            }
            sb.append("]").append("\n");
        } else {
            sb.append("\n");
        }
        sb.append("}");
        return sb.toString();
    }

    protected PasswordFrameController.PasswordInfo getPassword(String title, String message, boolean showCheckBox) {
        PasswordFrameController pfc = new PasswordFrameController();
        pfc.setCheckBoxVisible(showCheckBox);
        pfc.getPassword(title, message);
        return pfc.getPasswordInfo();
    }

    /**
     * Returns epoch milliseconds for now plus the given minutes, the format stored under
     * "$$PASSWORD_EXPIRES_AT".
     */
    protected long getTimeAfterMinutes(int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime().getTime();
    }

    /**
     * A time equal to now is not yet expired; only strictly past times are.
     */
    protected boolean isExpired(long time) {
        Date now = new Date();
        Date at = new Date(time);
        return now.after(at);
    }

    /**
     * A stored password without an expiry key never expires; one whose expiry has passed yields
     * null, but stays in the session.
     */
    protected String getKeyPassword(SessionData sessionData) {
        if (sessionData == null) {
            return null;
        }
        if (sessionData.containsKey("$$PASSWORD")) {
            if (sessionData.containsKey("$$PASSWORD_EXPIRES_AT")) {
                Long time = (Long) sessionData.get("$$PASSWORD_EXPIRES_AT");
                if (isExpired(time)) {
                    return null;
                }
            }
            return (String) sessionData.get("$$PASSWORD");
        }
        return null;
    }

    protected void expirePassword(SessionData sessionData) {
        sessionData.remove("$$PASSWORD");
        sessionData.remove("$$PASSWORD_EXPIRES_AT");
    }

    /**
     * Overwrites any earlier password and expiry in the session.
     */
    protected void savePasswordForMinutes(String value, int minutes, SessionData sessionData) {
        sessionData.put("$$PASSWORD", value);
        sessionData.put("$$PASSWORD_EXPIRES_AT", getTimeAfterMinutes(minutes));
    }

    public interface PasswordHandler {
        boolean handle(String password);
    }

    public interface PINCodeHandler {
        boolean handle(String readerName, String pincode);
    }

    /**
     * No session and forced prompt: always shows the dialog, hides the remember checkbox and
     * caches nothing.
     */
    protected String askKeyPassword(String title, String message) {
        return askKeyPassword(title, message, null, true, false);
    }

    /**
     * Uses a cached session password when present, prompting only if none is valid.
     */
    protected String askKeyPassword(String title, String message, SessionData sessionData) {
        return askKeyPassword(title, message, sessionData, false, true);
    }

    protected String askKeyPassword(String title, String message, SessionData sessionData, boolean force) {
        return askKeyPassword(title, message, sessionData, force, true);
    }

    protected String askKeyPassword(final String title, final String message, final SessionData sessionData, boolean force, boolean showCheckBox) {
        return askKeyPassword(title, message, sessionData, force, showCheckBox, null);
    }

    /**
     * Returns null when the user cancels; otherwise caches the entry in the session for 360
     * minutes if the remember box was ticked, or for 1 minute if not.
     */
    private String showPasswordWindow(final String title, final String message, final SessionData sessionData, final boolean showCheckBox) {
        if (notifier != null) {
            notifier.send("Пароль", "Введите пароль", NotifyType.WARNING);
        }
        // The dialog runs inside the Callable given to Application.activateApp, whose result is
        // returned here.
        return Application.activateApp(new Callable<String>() {
            @Override
            public String call() throws Exception {
                PasswordFrameController.PasswordInfo pi = getPassword(title, message, showCheckBox);
                if (!pi.isOk()) {
                    return null;
                }
                String password = String.valueOf(pi.getPassword());
                if (sessionData != null) {
                    if (pi.isSaveTemporary()) {
                        savePasswordForMinutes(password, 360, sessionData);
                    } else {
                        savePasswordForMinutes(password, 1, sessionData);
                    }
                }
                return password;
            }
        });
    }

    protected String askKeyPassword(final String title, final String message, final SessionData sessionData, boolean force, boolean showCheckBox, final PasswordHandler passwordHandler) {
        String password = getKeyPassword(sessionData);
        // force skips the cache, but a forced prompt still saves its answer into sessionData.
        if (force || password == null) {
            password = showPasswordWindow(title, message, sessionData, showCheckBox);
        }
        if (passwordHandler != null) {
            // A rejected password, cached or typed, reopens the dialog until the handler accepts
            // or the user cancels (null).
            while (password != null && !passwordHandler.handle(password)) {
                password = showPasswordWindow(title, message, sessionData, showCheckBox);
            }
        }
        return password;
    }

    protected PINCodeFrameController.PINCodeInfo getPinCode() {
        PINCodeFrameController pcfc = new PINCodeFrameController();
        pcfc.getPINCode();
        return pcfc.getPINCodeInfo();
    }

    /**
     * Returns null when the user cancels the PIN dialog.
     */
    private PINCodeFrameController.PINCodeInfo showPINCodeWindow() {
        if (notifier != null) {
            notifier.send("PIN-код", "Введите PIN-код", NotifyType.WARNING);
        }
        return Application.activateApp(new Callable<PINCodeFrameController.PINCodeInfo>() {
            @Override
            public PINCodeFrameController.PINCodeInfo call() throws Exception {
                PINCodeFrameController.PINCodeInfo pci = getPinCode();
                if (!pci.isOk()) {
                    return null;
                }
                return pci;
            }
        });
    }

    /**
     * pcodeHandler must not be null; the dialog repeats until it accepts the reader and PIN, and
     * cancel or an empty PIN ends with null.
     */
    protected String askIDCardPINCode(PINCodeHandler pcodeHandler) {
        String pinCode = null;
        PINCodeFrameController.PINCodeInfo pci;
        do {
            pci = showPINCodeWindow();
            if (pci == null) {
                return null;
            }
            if (pci.getPincode() == null || pci.getPincode().length == 0) {
                return null;
            }
            pinCode = new String(pci.getPincode());
        } while (!pcodeHandler.handle(pci.getReaderName(), pinCode));
        return pinCode;
    }

    /**
     * Shows the reader chooser and returns whatever name it reports, without a notifier message.
     */
    protected String getReaderName() {
        return Application.activateApp(new Callable<String>() {
            @Override
            public String call() throws Exception {
                ChooseReaderController crfc = new ChooseReaderController();
                crfc.chooseReader();
                return crfc.getReaderName();
            }
        });
    }

    /**
     * Sends a notifier message before showing the chooser, when a notifier is set.
     */
    private String showChooseReaderWindow() {
        if (notifier != null) {
            notifier.send("Считыватель ID-кард", "Выберите считыватель ID-кард", NotifyType.WARNING);
        }

        return getReaderName();
    }

    protected String chooseReader() {
        return showChooseReaderWindow();
    }
}
