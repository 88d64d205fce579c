/*
 * Static helpers shared across the framework: a per-thread map that carries the current service
 * and client contexts, text extraction between marker tags in framework messages, reflection-based
 * method lookup, invocation and construction, exception-to-text conversion, Java serialization,
 * argument checks and a small XML command format. The only shared state is the thread-local map. A
 * context set on one thread is read back only on that thread, and unless removeThreadLocal or
 * removeClientContext runs when that thread's work ends, a pooled thread keeps the map into its
 * next task. The six input-parameter getters all delegate to getPropertyFromStringBuilder.
 * generateProperCommandAsStringInXMLFormat writes, through escapeXmlText, the XML that
 * getMisaRiaCommandDetailsFromRawXMLString reads back through getValueFromXml.
 */
package com.misaria.impl.util;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.context.client.MisaRiaClientContext;
import com.misaria.common.context.service.MisaRiaServiceContext;
import com.misaria.impl.util.classes.MisaRiaCheckNullablePair;
import com.misaria.impl.util.comparator.MisaRiaGenericMapComparator;
import com.misaria.impl.util.exception.MisaRiaUtilException;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Class responsible of Utility methods
 */
public class MisaRiaUtil {

    /**
     * Default constructor as MisaRia Utility only static methods
     */
    private MisaRiaUtil() {
    }

    /**
     * ThreadLocal to store MisaRia Service Context and MisaRia Client Context
     */
    private final static ThreadLocal<Map<String, Object>> threadLocal = new ThreadLocal<Map<String, Object>>() {

        // Each thread lazily gets its own empty HashMap on its first get, so the context getters
        // and setters never see a null map; both contexts live in this one map under fixed keys.
        protected Map initialValue() {
            return new HashMap<String, Object>();
        }
    };

    /**
     * Get MisaRia Service context related to thread local
     *
     * @return MisaRia Service Context for particular provider service MisaRia Context
     */
    public static MisaRiaServiceContext getMisaRiaServiceContext() {
        // Returns null when no service context has been set on the calling thread, or after
        // removeThreadLocal has run.
        Map map = threadLocal.get();
        return (MisaRiaServiceContext) map.get("misaRiaServiceContext");
    }

    /**
     * Set MisaRia SErvice Context in thread local for particular provider service
     *
     * @param misaRiaServiceContext Misaria Service Context
     */
    public static void setMisaRiaServiceContext(MisaRiaServiceContext misaRiaServiceContext) {
        // Replaces any earlier service context of this thread; storing null makes
        // removeClientContext treat the service context as absent.
        Map map = threadLocal.get();
        map.put("misaRiaServiceContext", misaRiaServiceContext);
    }

    /**
     * Get MisaRia Client Context related to thread local
     *
     * @return MisaRia Client Context for particular client MisaRia Context
     */
    public static MisaRiaClientContext getMisaRiaClientContext() {
        // Returns null until setMisaRiaClientContext has run on this thread.
        Map map = threadLocal.get();
        return (MisaRiaClientContext) map.get("misaRiaClientContext");
    }

    /**
     * Set MisaRia Client Context in thread local for particular client
     *
     * @param misaRiaClientContext Misaria Client Context
     */
    public static void setMisaRiaClientContext(MisaRiaClientContext misaRiaClientContext) {
        // Stored in the same per-thread map as the service context, so removeThreadLocal drops
        // both.
        Map map = threadLocal.get();
        map.put("misaRiaClientContext", misaRiaClientContext);
    }

    /**
     * Remove thread ocal
     */
    public static void removeThreadLocal() {
        // Drops the whole map with both contexts; the next get on this thread starts again from a
        // fresh empty map.
        threadLocal.remove();
    }

    /**
     * Remove stored client context from thread local.
     * Thread local is removed entirely when no service context is stored either.
     */
    public static void removeClientContext() {
        // get creates an empty map when none exists, so this also works on a thread that never set
        // anything; the check below then removes that fresh map again.
        Map map = threadLocal.get();
        map.remove("misaRiaClientContext");
        // The map is kept while a service context is still present; otherwise the whole entry is
        // removed so nothing is left behind for the thread.
        if (map.get("misaRiaServiceContext") == null) {
            threadLocal.remove();
        }
    }

    /**
     * Get part of string from string message which is between open and close tag
     *
     * @param openTag  open tag value
     * @param closeTag close tag value
     * @param message  input message for method
     * @return value fetched from message
     * @throws MisaRiaUtilException exception thrown when opening or closing tag is not found
     */
    public static String getValueFromJLNSMessage(String openTag, String closeTag, String message) throws MisaRiaUtilException {
        try {
            int startIdx = message.indexOf(openTag);
            // With openTag "<A>" and message "x<A>v</A>", startIdx is 1 + 3 = 4 and stopIdx is 5,
            // giving "v". An out-of-range substring is wrapped in MisaRiaUtilException.
            startIdx += openTag.length();
            // The close tag is searched from the start of the message, not from after the open
            // tag.
            int stopIdx = message.indexOf(closeTag);
            return message.substring(startIdx, stopIdx);
        } catch (Exception e) {
            throw new MisaRiaUtilException("can not find opening tag:" + openTag + " and closing tag:" + closeTag + " in message:" + message + " caused by:", e);
        }
    }

    /**
     * Get exception message of the deepest cause in the exception chain
     *
     * @param throwable root exception to get exception message
     * @return highest exception message or information value
     */
    public static String getHighestMessageFromThrowable(Throwable throwable) {
        // A null input yields a fixed text instead of throwing.
        if (throwable == null) {
            return "exception is null";
        }
        String exceptionMessage = throwable.getMessage();
        // Caps the walk at 1000 steps so a cause chain that loops back on itself still ends; the
        // loop leaves cause on the last exception reached.
        int securityCounter = 0;
        Throwable cause = throwable;
        do {
            securityCounter++;
            if (cause.getCause() == null) {
                break;
            }
            cause = cause.getCause();
        } while (securityCounter < 1000);
        // Only the deepest cause's message is used: a RuntimeException("outer") wrapping an
        // IOException("disk") gives "disk", while a null or empty deepest message gives the fixed
        // text below instead of falling back to outer messages.
        if (cause.getMessage() == null || cause.getMessage().equals("")) {
            exceptionMessage = "message from MisaRiaDefaultServiceExceptionHandlerImpl: highest exception message is null, information exception message stack";
        } else {
            exceptionMessage = cause.getMessage();
        }
        return exceptionMessage;
    }

    /**
     * Get stack message in one string from exception
     *
     * @param throwable for which generates message
     * @return string message from stack
     */
    public static String getStringFromThrowable(Throwable throwable) {
        // Prints the full stack trace, causes included, into an in-memory buffer and turns it into
        // one string; throwable must be non-null.
        ByteArrayOutputStream baos = null;
        PrintStream ps = null;
        try {
            baos = new ByteArrayOutputStream();
            ps = new PrintStream(baos);
            throwable.printStackTrace(ps);
            byte[] b = baos.toByteArray();
            // The bytes are decoded with the platform default charset, the same one the
            // PrintStream used to encode them.
            return new String(b);
        } finally {
            // Close failures are swallowed so the string already computed is still returned.
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Throwable th2) {
                //on this stage exception can be ignore
            }
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (Throwable th2) {
                //on this stage exception can be ignore
            }
        }

    }

    /**
     * Get array of all public methods in class for given name -method can be overloaded
     *
     * @param clazz      to get array of methods
     * @param methodName name of getting methods
     * @return array of methods
     */
    public static Method[] getMethodsByName(Class clazz, String methodName) {
        // Works in two passes over the array from getMethods: the first counts matches and nulls
        // out the rest, the second copies the survivors into an exactly sized array in their
        // original order. Overloads and inherited public methods with the name are all included;
        // no match gives an empty array.
        Method[] temp;
        Method[] methods = clazz.getMethods();
        int filteredMethodsCount = 0;
        for (int i = 0; i < methods.length; i++) {

            if (methods[i].getName().equals(methodName) == true) {
                filteredMethodsCount++;
            } else {
                methods[i] = null;
            }
        }
        temp = new Method[filteredMethodsCount];
        int j = 0;
        for (int i = 0; i < methods.length; i++) {
            if (methods[i] != null) {
                temp[j] = methods[i];
                j++;
            }
        }
        return temp;
    }

    /**
     * Calls the first public method of that name, in getMethods order, that accepts argsArray;
     * overloads whose parameters do not fit are skipped through the IllegalArgumentException that
     * invoke throws. Example: with print(String) and print(int), argsArray {"x"} fails on the int
     * overload if it comes first and then succeeds on the String one. Failures of this helper
     * itself are plain Throwable instances.
     */
    public static Object invokeMethod(Object object, String methodName, Object[] argsArray) throws Throwable {
        if (object == null) {
            throw new Throwable("object to invoke method on it is null");
        }
        if (methodName == null || methodName.equals("")) {
            throw new Throwable("method name is null for object:" + object);
        }

        Class objectClass = object.getClass();
        Class[] argTypesClassArray = null;

        Method[] methods = objectClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(methodName) == true) {
                try {
                    argTypesClassArray = methods[i].getParameterTypes();

                    Method method = objectClass.getMethod(methodName, argTypesClassArray);
                    return method.invoke(object, argsArray);
                } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException ex) {
                    //arguments do not match this overload, try the next method with the same name
                } catch (InvocationTargetException ite) {
                    // Unwraps so the caller sees the exception the invoked method threw rather
                    // than the reflection wrapper.
                    throw ite.getTargetException();
                } catch (UndeclaredThrowableException ute) {
                    throw new Throwable("UndeclaredThrowableException during execute service method:" + methodName + " on object:" + object);
                } catch (Throwable th) {
                    throw th;
                }

            }
        }

        // Reached when no method has the name or every overload rejected the arguments; the
        // message lists the arguments through getArrayContentAsString.
        throw new Throwable("method:" + methodName + " not found on object:" + object + " with parameters:" + getArrayContentAsString(argsArray));
    }

    /**
     * Null and empty arrays both render as "null". Example: {"a", null} gives "object array
     * content:[ object by index [0] class name:java.lang.String and (info based on toString()
     * method):a | object by index[1] is null]". Any Throwable, such as one from an element's
     * toString, yields the fixed error text instead.
     */
    public static String getArrayContentAsString(Object[] objectArray) {
        StringBuilder outputStringBuilder = new StringBuilder();
        try {
            if (objectArray == null || objectArray.length == 0) {
                outputStringBuilder.append("null");
            } else {
                outputStringBuilder.append("object array content:[ ");
                for (int i = 0; i < objectArray.length; i++) {
                    if (objectArray[i] != null) {
                        outputStringBuilder.append("object by index [" + i + "] class name:" + objectArray[i].getClass().getName() + " and (info based on toString() method):" + objectArray[i].toString());
                    } else {
                        outputStringBuilder.append("object by index[" + i + "] is null");
                    }
                    if (i + 1 != objectArray.length) {
                        outputStringBuilder.append(" | ");
                    }
                }
                outputStringBuilder.append("]");
            }
            return outputStringBuilder.toString();
        } catch (Throwable th) {
            return "error during getting array content";
        }
    }

    /**
     * Uses java.util.Formatter syntax, so ("%s=%d", "a", 1) gives "a=1"; a bad pattern or
     * mismatched argument throws the Formatter's unchecked exception.
     */
    public static String getFormattedMessage(String mainMessage, Object... args) {
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        formatter.format(mainMessage, args);
        return sb.toString();
    }

    /**
     * The stop separator is searched without its last character, so "</SESSION_ID>" is looked for
     * as "</SESSION_ID". Example: "<SESSION_ID>42</SESSION_ID>" with startSep "<SESSION_ID>" gives
     * startIdx 0 + 12 = 12 and stopIdx 14, returning "42". Both searches start at the beginning of
     * the builder. Failures come back as an explanatory string, not an exception, so a caller
     * cannot tell them from a real value by type.
     */
    public static String getPropertyFromStringBuilder(StringBuilder byteArrayAsStringBuilder, String startSep, String stopSep) throws Throwable {
        try {
            int startIdx = byteArrayAsStringBuilder.indexOf(startSep);
            startIdx += startSep.length();
            int stopIdx = byteArrayAsStringBuilder.indexOf(stopSep.substring(0, stopSep.length() - 1));
            String value = byteArrayAsStringBuilder.substring(startIdx, stopIdx);
            return value;
        } catch (Exception e) {
            return "value between keys:" + startSep + "," + stopSep + " is not available caused by:" + e.getMessage();
        }
    }

    /**
     * The arrays are concatenated in order before decoding, so a multi-byte UTF-8 character split
     * across two arrays still decodes correctly; a null outer array is rejected with
     * IllegalArgumentException.
     */
    public static StringBuilder getStringBuilderFromByteArray(byte[][] byteArrays) throws Throwable {
        ByteArrayOutputStream byteArrayOutputStream = null;
        if (byteArrays != null) {
            byteArrayOutputStream = new ByteArrayOutputStream();
            for (byte[] byteArray : byteArrays) {
                byteArrayOutputStream.write(byteArray);
            }
            return new StringBuilder(new String(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size(), "UTF-8"));

        } else {
            throw new IllegalArgumentException("byte arrays are null");
        }
    }

    /**
     * Same join as getListToStringWithWithSeparator with a single space between elements.
     */
    public static String getListToStringWithWithSpace(List<String> list) {
        return getListToStringWithWithSeparator(list, " ");
    }

    /**
     * Null or empty lists give null rather than an empty string; ["a", "b"] with "," gives "a,b".
     * Elements are turned to text with toString, so they must be non-null. The result is returned
     * from inside the loop once the last element is appended.
     */
    public static String getListToStringWithWithSeparator(List list, String separator) {
        if (list != null && list.size() > 0) {
            Iterator iterator = list.iterator();
            StringBuilder stringBuilder = new StringBuilder();
            while (iterator.hasNext()) {
                Object o = iterator.next();
                stringBuilder.append(o.toString());
                if (iterator.hasNext()) {
                    stringBuilder.append(separator);
                } else {
                    return stringBuilder.toString();
                }
            }
        }
        return null;
    }

    /**
     * Reads the text between the APPLICATION_NAME tags through getPropertyFromStringBuilder; the
     * five getters below differ only in their tag pair.
     */
    public static String getApplicationNameFromMisaRiaInputParameter(StringBuilder misaRiaInputParameterAsStringBuilder) throws
            Throwable {
        return getPropertyFromStringBuilder(misaRiaInputParameterAsStringBuilder, "<APPLICATION_NAME>", "</APPLICATION_NAME>");
    }

    public static String getSessionIdFromMisaRiaInputParameter(StringBuilder misaRiaInputParameterAsStringBuilder) throws
            Throwable {
        return getPropertyFromStringBuilder(misaRiaInputParameterAsStringBuilder, "<SESSION_ID>", "</SESSION_ID>");
    }

    public static String getRequestIdFromMisaRiaInputParameter(StringBuilder misaRiaInputParameterAsStringBuilder) throws
            Throwable {
        return getPropertyFromStringBuilder(misaRiaInputParameterAsStringBuilder, "<REQUEST_ID>", "</REQUEST_ID>");
    }

    public static String getServiceNameIdFromMisaRiaInputParameter(StringBuilder misaRiaInputParameterAsStringBuilder) throws
            Throwable {
        return getPropertyFromStringBuilder(misaRiaInputParameterAsStringBuilder, "<SERVICE_NAME>", "</SERVICE_NAME>");
    }

    public static String getAsynchronousBusNameFromMisaRiaInputParameter(StringBuilder misaRiaInputParameterAsStringBuilder) throws
            Throwable {
        return getPropertyFromStringBuilder(misaRiaInputParameterAsStringBuilder, "<ASYNCHRONOUS_BUS_NAME>", "</ASYNCHRONOUS_BUS_NAME>");
    }

    public static String getMethodNameFromMisaRiaInputParameter(StringBuilder misaRiaInputParameterAsStringBuilder) throws
            Throwable {
        return getPropertyFromStringBuilder(misaRiaInputParameterAsStringBuilder, "<METHOD_NAME>", "</METHOD_NAME>");
    }

    /**
     * Uses standard Java serialization; the object and everything it references must be
     * Serializable, and any failure returns null instead of throwing.
     */
    public static byte[] getByteArrayFromObject(Object o) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(o);
            return byteArrayOutputStream.toByteArray();
        } catch (Throwable th) {
            //serialization failure is reported by returning null
        }
        return null;
    }

    /**
     * Same serialization as getByteArrayFromObject, but failures such as NotSerializableException
     * propagate to the caller.
     */
    public static byte[] getByteArrayFromObjectWithHandlingException(Object o) throws Throwable {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(o);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Nulls sort before any string and two nulls are equal: (null, "a") gives -1, ("a", null)
     * gives 1, otherwise natural String ordering applies.
     */
    public static int compareToNullable(String value1, String value2) {
        if (value1 == null && value2 == null) {
            return 0;
        } else if (value1 != null && value2 == null) {
            return 1;
        } else if (value1 == null) {
            return -1;
        }
        return value1.compareTo(value2);
    }

    /**
     * Checks only interfaces declared directly on examineClass, not those of its superclasses or
     * those inherited through other interfaces. Comparing by name lets an interface loaded by a
     * different class loader still match.
     */
    public static boolean hasExpectedInterface(Class examineClass, Class expectedInterface) {
        if (examineClass == null) {
            return false;
        }
        boolean isInstance = false;

        Class[] interfaces = examineClass.getInterfaces();
        for (Class interfaze : interfaces) {
            if (interfaze.getName().equals(expectedInterface.getName())) {
                isInstance = true;
            }
        }

        return isInstance;
    }

    /**
     * getMethod finds public methods, inherited ones included, whose parameter types equal args
     * exactly; a supertype, or the wrapper of a primitive parameter, does not match.
     */
    public static boolean hasExpectedMethod(Class examineClass, String methodName, Class... args) {
        if (examineClass == null) {
            return false;
        }
        try {
            examineClass.getMethod(methodName, args);
            return true;
        } catch (NoSuchMethodException e) {
            //nothing to do as simple check
        }
        return false;
    }

    /**
     * "com.a.B" gives "com.a"; the name must contain a dot, otherwise substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    public static String getPackageName(String className) {
        int lastIdx = className.lastIndexOf(".");
        return className.substring(0, lastIdx);
    }

    /**
     * Removes every character in the Unicode control category, such as \r, \n or NUL, anywhere in
     * the name; classLoader is used only in the error text.
     */
    public static String removeControlCodeFromClassName(String className, ClassLoader classLoader) throws MisaRiaUtilException {
        try {
            return className.replaceAll("\\p{Cc}", "");
        } catch (Throwable e) {
            throw new MisaRiaUtilException("can not trim class name:" + className + " in class loader:" + classLoader.getClass().getName() + " caused by:" + e);
        }
    }

    /**
     * Deletes the final CRLF only when it ends the builder: "a\r\n" becomes "a", while "a\r\nb"
     * and a lone trailing "\n" stay unchanged. The builder is changed in place and the same
     * instance is returned; null passes through.
     */
    public static StringBuilder removeLastEndOfLineFromStringBuilder(final StringBuilder stringBuilder) {
        if (stringBuilder != null) {
            int index = stringBuilder.lastIndexOf("\r\n");
            if (index != -1) {
                if ((index + 2) == stringBuilder.length()) {
                    stringBuilder.delete(index, index + 2);
                }
            }
        }

        return stringBuilder;
    }

    /**
     * True only for what parseInt accepts, an optional sign and decimal digits within int range:
     * "-12" is true, while "2147483648", "1.5", "" and null are false.
     */
    public static boolean isNumeric(String number) {
        try {
            Integer.parseInt(number);
            return true;
        } catch (NumberFormatException e) {
            //nothing to do
        }
        return false;
    }

    /**
     * Each character of delimiter is a separator and empty tokens are dropped: "a,,b" with ","
     * gives {"a", "b"}. countTokens sizes the array exactly before the loop fills it.
     */
    public static String[] getTokens(String stringToTokenize, String delimiter) {
        StringTokenizer tokenizer = new StringTokenizer(stringToTokenize, delimiter);
        int arraySize = tokenizer.countTokens();
        String tokens[] = new String[arraySize];
        int i = 0;
        while (tokenizer.hasMoreElements()) {
            tokens[i] = (String) tokenizer.nextElement();
            i++;
        }
        return tokens;
    }

    /**
     * A null map and a missing or null value both throw, with different messages. The cast to T is
     * unchecked, so a value of the wrong type fails with ClassCastException only where the caller
     * uses it.
     */
    public static <T> T getValueWithValidateFromMap(String key, Map map) throws MisaRiaUtilException {
        if (map == null) {
            throw new MisaRiaUtilException("can not find section to find key:" + key);
        }
        T value;
        if ((value = (T) map.get(key)) != null) {
            return value;
        }
        throw new MisaRiaUtilException("can not find value from Map by key:" + key);
    }

    /**
     * With validate true this behaves like getValueWithValidateFromMap; with validate false a
     * missing key returns null, but a null map still throws.
     */
    public static <T> T getValueWithOptionalValidateFromMap(String key, Map map, boolean validate) throws MisaRiaUtilException {
        if (map == null) {
            throw new MisaRiaUtilException("can not find section to find key:" + key);
        }
        if (validate) {
            T value;
            if ((value = (T) map.get(key)) != null) {
                return value;
            }
            throw new MisaRiaUtilException("can not find value from Map by key:" + key);
        }
        return getValueWithoutValidateFromMap(key, map);
    }

    /**
     * Does no checks: a missing key gives null.
     */
    public static <T> T getValueWithoutValidateFromMap(String key, Map map) throws MisaRiaUtilException {
        return (T) map.get(key);
    }

    /**
     * Joins the elements with no separator; a null element adds the text "null", and a null array
     * gives null.
     */
    public static String buildMessageWithTags(String... elements) {
        if (elements != null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String element : elements) {
                stringBuilder.append(element);
            }
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * Returns the keys present in left but not in right; values are ignored. Example: right {a, b}
     * and left {b, c} give {"c"}. Keys must be Strings for the final array copy, and their order
     * follows the HashMap, so it is unspecified.
     */
    public static String[] getDifferenceByKeysBetweenMaps(Map right, Map left) {
        Map difference = new HashMap();
        difference.putAll(right);
        difference.putAll(left);
        difference.keySet().removeAll(right.keySet());
        Set keySet = difference.keySet();
        List<String> list = new ArrayList<>(keySet);
        String[] keys = list.toArray(new String[0]);
        return keys;
    }

    /**
     * Line numbers start at 1: the loop runs lineNumber times and keeps the last line read, so
     * "x\ny" with 2 gives "y". Zero or a negative number gives null, and asking past the last line
     * throws NoSuchElementException.
     */
    public static String getProperLineFromString(String in, int lineNumber) throws MisaRiaUtilException {
        Scanner sc = new Scanner(in);
        String out = null;
        for (int i = 0; i++ < lineNumber; ) {
            out = sc.nextLine();
        }
        return out;
    }

    /**
     * Tokens are split on whitespace and counted from 1: "a b c" with 2 gives "b". Zero or less
     * gives null, and a number past the last token throws NoSuchElementException.
     */
    public static String getProperTokenFromString(String in, int tokenNumber) throws MisaRiaUtilException {
        Scanner sc = new Scanner(in);
        String out = null;
        for (int i = 0; i++ < tokenNumber; ) {
            out = sc.next();
        }
        sc.close();
        return out;
    }

    /**
     * Rejects null and the empty string; whitespace-only text passes.
     */
    public static void checkNullArgument(String arg, String argName) {
        if (arg == null || (arg != null && arg.equals(""))) {
            throw new IllegalArgumentException("argument:" + argName + " is null but can not be");
        }
    }

    /**
     * Rejects null and negative values with the same message; zero passes.
     */
    public static void checkNullArgument(Integer arg, String argName) {
        if (arg == null || (arg != null && arg < 0)) {
            throw new IllegalArgumentException("argument:" + argName + " is null but can not be");
        }
    }

    /**
     * Same rule as the Integer overload: null or below zero is rejected, zero passes.
     */
    public static void checkNullArgument(Long arg, String argName) {
        if (arg == null || (arg != null && arg < 0)) {
            throw new IllegalArgumentException("argument:" + argName + " is null but can not be");
        }
    }

    /**
     * Dispatches each pair by the runtime type of its argument to the matching overload; arguments
     * of other types and null arguments fail every instanceof test and go unchecked. The first
     * failing pair throws, so later pairs are not checked, and a null array checks nothing.
     */
    public static void checkNullArguments(MisaRiaCheckNullablePair[] misaRiaCheckNullablePairs) {
        if (misaRiaCheckNullablePairs != null) {
            for (MisaRiaCheckNullablePair misaRiaCheckNullablePair : misaRiaCheckNullablePairs) {
                if (misaRiaCheckNullablePair.getArg() instanceof String) {
                    checkNullArgument((String) misaRiaCheckNullablePair.getArg(), misaRiaCheckNullablePair.getArgName());
                }
                if (misaRiaCheckNullablePair.getArg() instanceof Integer) {
                    checkNullArgument((Integer) misaRiaCheckNullablePair.getArg(), misaRiaCheckNullablePair.getArgName());
                }
                if (misaRiaCheckNullablePair.getArg() instanceof Long) {
                    checkNullArgument((Long) misaRiaCheckNullablePair.getArg(), misaRiaCheckNullablePair.getArgName());
                }
            }
        }
    }

    public static <T> T generateNewObjectByReflection(String className, Class[] constructorClasses, Object[] constructorArgs) throws MisaRiaUtilException {
        try {
            MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
            // The class is loaded through the system container's class loader, not the caller's.
            // Any failure, including an exception from the constructor itself, is wrapped in
            // MisaRiaUtilException.
            ClassLoader classLoader = misaRiaSystemContainer.getClassLoader();
            Class clazz = classLoader.loadClass(className);

            // constructorClasses must list the public constructor's parameter types exactly, in
            // order.
            Constructor ct = clazz.getConstructor(constructorClasses);
            return (T) ct.newInstance(constructorArgs);
        } catch (Throwable th) {
            throw new MisaRiaUtilException("can not generate new object caused by:", th);
        }
    }

    /**
     * Looks up a public constructor whose parameter types equal constructorClasses exactly; any
     * lookup, access or constructor failure is wrapped in MisaRiaUtilException.
     */
    public static <T> T generateNewObjectByReflection(Class clazz, Class[] constructorClasses, Object[] constructorArgs) throws MisaRiaUtilException {
        try {
            Constructor ct = clazz.getConstructor(constructorClasses);
            return (T) ct.newInstance(constructorArgs);
        } catch (Throwable th) {
            throw new MisaRiaUtilException("can not generate new object caused by:", th);
        }
    }

    /**
     * The result orders keys by the given comparator, and keys the comparator reports as equal
     * collapse into one TreeMap entry. Any failure during the copy, such as the comparator
     * rejecting a key, is wrapped.
     */
    public static Map getSortedMap(Map mapToSort, MisaRiaGenericMapComparator misaRiaGenericMapComparator) throws MisaRiaUtilException {
        try {
            TreeMap result = new TreeMap(misaRiaGenericMapComparator);
            result.putAll(mapToSort);
            return result;
        } catch (Exception e) {
            throw new MisaRiaUtilException("an error occurred during sorting map caused by:", e);
        }
    }

    /**
     * Each frame becomes "class;method;line" on its own line after a leading newline; the top
     * frames belong to this method and the stack capture itself. An empty trace gives a fixed
     * text.
     */
    public static String getCurrentFullStackAsString() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        if (stackTraceElements != null && stackTraceElements.length > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n");
            for (int i = 0; i < stackTraceElements.length; i++) {
                sb.append(stackTraceElements[i].getClassName());
                sb.append(";");
                sb.append(stackTraceElements[i].getMethodName());
                sb.append(";");
                sb.append(stackTraceElements[i].getLineNumber());
                sb.append(String.valueOf("\n"));
            }
            return sb.toString();
        }
        return "current stack in not available";
    }

    /**
     * True if the object has a public method of that name whose parameters accept arguments of
     * the given classes (the same methods invokeMethod can call).
     */
    public static boolean isMethodExists(Object object, String methodName, Class... parameterTypes) {
        if (object == null || methodName == null) {
            return false;
        }
        Class[] argumentTypes = parameterTypes != null ? parameterTypes : new Class[0];
        for (Method method : object.getClass().getMethods()) {
            // Only methods with exactly as many parameters as given types are considered; varargs
            // methods are not expanded.
            if (!method.getName().equals(methodName) || method.getParameterCount() != argumentTypes.length) {
                continue;
            }
            Class[] declaredTypes = method.getParameterTypes();
            boolean accepts = true;
            for (int i = 0; i < declaredTypes.length && accepts; i++) {
                // Declared primitive types are replaced by their wrappers so an int parameter
                // accepts Integer.class; other types pass through unchanged. Example: foo(int,
                // Object) matches (Integer.class, String.class).
                Class declaredType = java.lang.invoke.MethodType.methodType(declaredTypes[i]).wrap().returnType();
                // A null entry stands for a null argument, which fits any reference parameter but
                // no primitive one.
                accepts = argumentTypes[i] == null ? !declaredTypes[i].isPrimitive() : declaredType.isAssignableFrom(argumentTypes[i]);
            }
            if (accepts) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if permissionName is one of permissionNames; a null array grants nothing.
     */
    public static boolean isPermission(String permissionName, String[] permissionNames) {
        // Matching is exact and case sensitive; a null permissionName never matches because
        // equals(null) is false, and null entries are skipped.
        if (permissionNames == null) {
            return false;
        }
        for (String expectedPermissionName : permissionNames) {
            if (expectedPermissionName != null && expectedPermissionName.equals(permissionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Text of the first &lt;tag&gt;...&lt;/tag&gt; element in the XML, with &amp;lt; &amp;gt; and
     * &amp;amp; decoded, or null when the element is missing.
     */
    public static String getValueFromXml(String tag, String xml) {
        if (tag == null || xml == null) {
            return null;
        }
        // The open tag must appear exactly as "<tag>", so an element with attributes or whitespace
        // inside the tag is not found.
        String openTag = "<" + tag + ">";
        String closeTag = "</" + tag + ">";
        int start = xml.indexOf(openTag);
        if (start < 0) {
            return null;
        }
        start += openTag.length();
        // The close tag is searched from the end of the open tag, so a close tag earlier in the
        // text is ignored.
        int stop = xml.indexOf(closeTag, start);
        if (stop < 0) {
            return null;
        }
        // Decodes &amp; last so that "&amp;lt;" becomes the text "&lt;" rather than "<", reversing
        // escapeXmlText. Example: "<V>a&lt;b</V>" gives "a<b".
        return xml.substring(start, stop).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /**
     * Reads COMMAND, VALUE and SESSION_KEY from a console XML message; an empty VALUE or
     * SESSION_KEY is null.
     *
     * @throws MisaRiaUtilException when the message has no COMMAND element
     */
    public static com.misaria.impl.util.command.details.MisaRiaCommandDetails getMisaRiaCommandDetailsFromRawXMLString(String xml) throws MisaRiaUtilException {
        // COMMAND is the only required element; ERROR is not read here.
        String command = getValueFromXml("COMMAND", xml);
        if (command == null) {
            throw new MisaRiaUtilException("no COMMAND element in message:" + xml);
        }
        String value = getValueFromXml("VALUE", xml);
        String sessionKey = getValueFromXml("SESSION_KEY", xml);
        // Empty elements count as absent: generateProperCommandAsStringInXMLFormat writes a null
        // value as an empty element, which comes back here as null.
        return new com.misaria.impl.util.command.details.MisaRiaCommandDetails(command,
                value == null || value.isEmpty() ? null : value,
                sessionKey == null || sessionKey.isEmpty() ? null : sessionKey);
    }

    /**
     * Console XML message, for example
     * &lt;MISARIA_COMMAND&gt;&lt;COMMAND&gt;user_authenticated&lt;/COMMAND&gt;&lt;VALUE&gt;&lt;/VALUE&gt;&lt;ERROR&gt;false&lt;/ERROR&gt;&lt;SESSION_KEY&gt;1f..&lt;/SESSION_KEY&gt;&lt;/MISARIA_COMMAND&gt;.
     * A null value or session key gives an empty element.
     */
    public static String generateProperCommandAsStringInXMLFormat(String command, String value, boolean error, String sessionKey) {
        // Each text part goes through escapeXmlText, so values containing <, > or & keep the
        // element structure intact and read back unchanged through getValueFromXml. The error flag
        // is written as "true" or "false".
        return "<MISARIA_COMMAND>"
                + "<COMMAND>" + escapeXmlText(command) + "</COMMAND>"
                + "<VALUE>" + escapeXmlText(value) + "</VALUE>"
                + "<ERROR>" + error + "</ERROR>"
                + "<SESSION_KEY>" + escapeXmlText(sessionKey) + "</SESSION_KEY>"
                + "</MISARIA_COMMAND>";
    }

    /**
     * Escapes & first, since doing it later would turn the "&lt;" produced for < into "&amp;lt;".
     * Example: "a<b&c" gives "a&lt;b&amp;c". Null becomes the empty string.
     */
    private static String escapeXmlText(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
