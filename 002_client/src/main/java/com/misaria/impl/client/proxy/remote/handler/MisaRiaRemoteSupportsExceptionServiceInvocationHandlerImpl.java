/*
 * Extends the remote proxy handler so that a failed remote call can surface the service's own
 * exception. When a MisaRiaCommandException carries a serialized Throwable, that Throwable is
 * deserialized and thrown in place of the command exception. Deserialization uses an
 * ObjectInputStream whose resolveClass accepts only the classes that isAllowedThrowableClass
 * passes. If rebuilding the Throwable fails in any way, the original command exception is thrown
 * instead, with the cause attached as a suppressed exception.
 */
package com.misaria.impl.client.proxy.remote.handler;

import com.misaria.impl.client.proxy.remote.interfaces.factory.MisaRiaInputParameterVariablesProducer;
import com.misaria.interfaces.client.command.exception.MisaRiaCommandException;
import com.misaria.interfaces.client.delegator.MisaRiaDelegator;
import com.misaria.interfaces.logger.MisaRiaLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;

public class MisaRiaRemoteSupportsExceptionServiceInvocationHandlerImpl extends MisaRiaRemoteServiceInvocationHandlerImpl {

    /**
     * The logger argument is accepted but not stored, so this constructor behaves exactly like the
     * four-argument one.
     */
    @Deprecated
    public MisaRiaRemoteSupportsExceptionServiceInvocationHandlerImpl(String microserviceName, String serviceName, MisaRiaDelegator misaRiaDelegator, MisaRiaLogger misaRiaLogger, MisaRiaInputParameterVariablesProducer misaRiaInputParameterVariablesProducer) {
        super(microserviceName, serviceName, misaRiaDelegator, misaRiaInputParameterVariablesProducer);
    }

    public MisaRiaRemoteSupportsExceptionServiceInvocationHandlerImpl(String microserviceName,
                                                                     String serviceName,
                                                                     MisaRiaDelegator misaRiaDelegator,
                                                                     MisaRiaInputParameterVariablesProducer misaRiaInputParameterVariablesProducer) {

        super(microserviceName, serviceName, misaRiaDelegator, misaRiaInputParameterVariablesProducer);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        try {

            return super.invoke(proxy, method, args);

        } catch (MisaRiaCommandException e) {

            Throwable _th = e;

            try {

                // Without serialized data, the command exception itself is rethrown unchanged.
                if (e.getThrowableAsByteArray() != null) {

                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(e.getThrowableAsByteArray());

                    ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            // The class is resolved first so that the check sees the actual Class,
                            // including array and enum types. A rejected class raises
                            // InvalidClassException, which the inner catch turns into a suppressed
                            // note.
                            Class<?> c = super.resolveClass(desc);
                            if (!isAllowedThrowableClass(c)) {
                                throw new InvalidClassException(desc.getName(), "class not allowed in throwable data");
                            }
                            return c;
                        }
                    };

                    Object o = null;

                    try {

                        o = objectInputStream.readObject();

                        // A payload that passes the class check but is not a Throwable fails this
                        // cast and is handled like any other read failure.
                        _th = (Throwable) o;

                    } catch (Throwable th) {

                        e.addSuppressed(new Exception("an error occurred during create Throwable object from byte array. The reason may be that Throwable thrown from service not exists on client classpath, error caused by:", th));

                        _th = e;

                    }

                }

            } catch (Throwable th) {

                // This outer catch handles failures outside readObject, such as the
                // ObjectInputStream constructor rejecting a malformed stream header.
                e.addSuppressed(new Exception("an error occurred during create Throwable object from byte array. The reason may be that client and server version are not compatible, error caused by:", th));

                _th = e;

            }

            // What is thrown is either the rebuilt remote Throwable or the original command
            // exception, never both.
            throw _th;

        }
    }

    /**
     * Arrays are unwrapped to their element type, so String[][] is judged as String. The package
     * match is exact. java.util.ArrayList yields java.util and passes, while
     * java.util.concurrent.ConcurrentHashMap yields java.util.concurrent and is rejected unless it
     * is an enum or a Throwable.
     */
    private static boolean isAllowedThrowableClass(Class<?> c) {
        while (c.isArray()) {
            c = c.getComponentType();
        }
        if (c.isPrimitive() || c.isEnum() || Throwable.class.isAssignableFrom(c)) {
            return true;
        }
        String n = c.getName();
        int i = n.lastIndexOf('.');
        String p = i < 0 ? "" : n.substring(0, i);
        return p.equals("java.lang") || p.equals("java.util") || p.equals("java.math") || p.equals("java.time");
    }
}
