package com.install4j.script;

import com.install4j.api.context.WizardContext;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.runtime.installer.frontend.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Example: does the installer's part for one script. It builds the context and the action, form or
 * screen arguments that the script's eval method declares, sets the variables and flags of the command
 * line, calls evaluate(Object[]) and prints the result.
 * <p>
 * Usage: {@code NNN [-q] [-c] [-dir DIR] [-Vname=value]... [-updates URL] [arg]...}; -q unattended,
 * -c console, -dir the installation directory, -V an installer variable, -updates reads the update
 * descriptor at URL into "updateDescriptor" and its possible update into "updateDescriptorEntry". The
 * other arguments are the extra command line arguments and, in order, the File and boolean arguments
 * of an extraction filter. Console prompts read their answers from standard input. Like the installer,
 * the runtime reads its own configuration (platform, archive, media set and version) from
 * i4jparams.conf in the working directory.
 */
public class ScriptRunner {

  public static void main(String[] args) throws Exception {
    Object result = run(args, new BufferedReader(new InputStreamReader(System.in)), System.out);
    System.out.println(result instanceof Object[] ? Arrays.toString((Object[]) result) : result);
  }

  public static Object run(String[] commandLine, BufferedReader in, PrintStream out) throws Exception {
    // The first argument is the script number appended to the class name. An empty command line
    // fails here with ArrayIndexOutOfBoundsException.
    Object script = Class.forName("com.install4j.script.I4jScript_Internal_" + commandLine[0]).getDeclaredConstructor().newInstance();
    Map<String, Object> variables = new HashMap<>();
    List<String> extra = new ArrayList<>();
    // Flags and dir are one-element arrays so the handler lambda below can read values that the
    // loop sets, since captured locals must be effectively final.
    boolean[] flags = new boolean[2]; // unattended, console
    File[] dir = {new File(System.getProperty("user.dir"))};
    for (int i = 1; i < commandLine.length; i++) {
      String arg = commandLine[i];
      if (arg.equals("-q")) {
        flags[0] = true;
      } else if (arg.equals("-c")) {
        flags[1] = true;
      } else if (arg.equals("-dir")) {
        // -dir and -updates take the next argument; if it is missing, the index runs past the end
        // and throws.
        dir[0] = new File(commandLine[++i]);
      } else if (arg.startsWith("-V") && arg.contains("=")) {
        // The name ends at the first '=', so the value may itself contain '='. For example,
        // -Vsys.fullName=A=B stores "A=B" under "sys.fullName". A -V argument without '=' becomes
        // an extra argument.
        variables.put(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
      } else if (arg.equals("-updates")) {
        UpdateDescriptor descriptor = UpdateChecker.getUpdateDescriptor(commandLine[++i], ApplicationDisplayMode.UNATTENDED);
        variables.put("updateDescriptor", descriptor);
        variables.put("updateDescriptorEntry", descriptor.getPossibleUpdateEntry());
      } else {
        extra.add(arg);
      }
    }
    // One handler serves every proxied interface. Any other method, including equals and hashCode,
    // throws UnsupportedOperationException, so a script calling one fails.
    InvocationHandler handler = (proxy, method, args) -> {
      switch (method.getName()) {
        case "isUnattended": return flags[0];
        case "isConsole": return flags[1];
        case "getInstallationDirectory": return dir[0];
        case "getVariable": return variables.get((String) args[0]);
        // Only a value whose text is "true", ignoring case, gives true; an unset variable becomes
        // "null" and gives false.
        case "getBooleanVariable": return Boolean.parseBoolean(String.valueOf(variables.get((String) args[0])));
        case "getApplicationName": return variables.getOrDefault("sys.fullName", "");
        case "getExtraCommandLineArguments": return extra.toArray(new String[0]);
        case "getMessage": return MessageFormat.format(Messages.getString((String) args[0]), (Object[]) args[1]);
        // The wizard context is a new proxy on the same handler, so it sees the same flags,
        // variables and streams.
        case "getWizardContext": return proxy(WizardContext.class, Proxy.getInvocationHandler(proxy));
        case "setControlButtonVisible":
          // the wizard context does nothing in unattended and console mode
          if (!flags[0] && !flags[1]) {
            out.println("setControlButtonVisible(" + args[0] + ", " + args[1] + ")");
          }
          return null;
        case "goForward":
          out.println("goForward(" + args[0] + ", " + args[1] + ", " + args[2] + ")");
          return true;
        case "askOkCancel":
        case "askYesNo":
          out.println(args[0] + (method.getName().equals("askYesNo") ? " [y/n]" : " [o/c]"));
          String answer = in.readLine();
          // An empty line or end of input returns the default passed as args[1]; otherwise answers
          // starting with y or o, in any case, mean true.
          return answer == null || answer.isEmpty() ? (Boolean) args[1] : answer.toLowerCase().matches("[yo].*");
        case "waitForEnter":
          out.println("[Enter]");
          in.readLine();
          return null;
        case "toString": return proxy.getClass().getInterfaces()[0].getSimpleName();
        default: throw new UnsupportedOperationException(method.getName());
      }
    };
    // Only the first method named eval is used; a script without one fails with
    // NoSuchElementException.
    Method eval = Arrays.stream(script.getClass().getDeclaredMethods()).filter(m -> m.getName().equals("eval")).findFirst().get();
    Class<?>[] types = eval.getParameterTypes();
    Object[] evalArgs = new Object[types.length];
    int next = 0;
    // File and boolean parameters consume extra arguments in order, and those same values are
    // still returned by getExtraCommandLineArguments. Other classes need a no-argument
    // constructor.
    for (int i = 0; i < types.length; i++) {
      if (types[i].isInterface()) {
        evalArgs[i] = proxy(types[i], handler);
      } else if (types[i] == File.class) {
        evalArgs[i] = new File(extra.get(next++));
      } else if (types[i] == boolean.class) {
        evalArgs[i] = Boolean.valueOf(extra.get(next++));
      } else {
        evalArgs[i] = types[i].getDeclaredConstructor().newInstance();
      }
    }
    try {
      // The cast to Object passes evalArgs as the single argument rather than spreading it as
      // varargs.
      return script.getClass().getDeclaredMethod("evaluate", Object[].class).invoke(script, (Object) evalArgs);
    } catch (InvocationTargetException e) {
      // This rethrows the script's own exception in place of the reflection wrapper.
      throw (Exception) e.getCause();
    }
  }

  private static Object proxy(Class<?> type, InvocationHandler handler) {
    return Proxy.newProxyInstance(ScriptRunner.class.getClassLoader(), new Class<?>[] {type}, handler);
  }
}
