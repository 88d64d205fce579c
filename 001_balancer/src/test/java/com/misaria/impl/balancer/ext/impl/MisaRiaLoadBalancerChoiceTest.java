/*
 * Tests the priority and round-robin balancers end to end against two loopback servers. Each
 * server writes one letter to every connection and then closes it, so the letter read back shows
 * which server a call reached. Both balancers get properties that name NODE_A as the own main
 * server, which puts server A first in every list. Each test then closes A and expects every later
 * call to reach B.
 */
package com.misaria.impl.balancer.ext.impl;

import com.misaria.common.various.MisaRiaMainServerInZoneConfiguration;
import com.misaria.impl.balancer.base.MisaRiaBaseLoadBalancer;
import com.misaria.impl.balancer.ext.impl.priority.MisaRiaPriorityLoadBalancerImpl;
import com.misaria.impl.balancer.ext.impl.roundrobin.MisaRiaRoundRobinLoadBalancerImpl;
import com.misaria.impl.balancer.structures.property.MisaRiaLoadBalancerProperties;
import com.misaria.impl.balancer.type.MisaRiaBalancerType;
import com.misaria.impl.logger.impl.empty.MisaRiaEmptyLoggerImpl;
import com.misaria.interfaces.balancer.function.MisaRiaLoadBalancerCommunicationResultFunction;
import com.misaria.interfaces.common.enums.PortType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The priority and round-robin balancers choosing between, and failing over between, two loopback
 * servers that answer with their own letter.
 */
class MisaRiaLoadBalancerChoiceTest {

    private ServerSocket serverA;
    private ServerSocket serverB;

    @BeforeEach
    void startServers() throws IOException {
        serverA = answering('A');
        serverB = answering('B');
    }

    @AfterEach
    void stopServers() throws IOException {
        serverA.close();
        serverB.close();
    }

    @Test
    void priorityKeepsTheFirstServerAndFailsOverWhenItIsGone() throws Throwable {
        MisaRiaPriorityLoadBalancerImpl balancer = new MisaRiaPriorityLoadBalancerImpl(MisaRiaEmptyLoggerImpl.getInstance(), 0, 2,
                MisaRiaBalancerType.OUTER_CLIENT);
        // Setting the properties rebuilds the map at once, so this test needs no start.
        balancer.setMisaRiaLoadBalancerProperties(properties());

        assertEquals('A', call(balancer));
        assertEquals('A', call(balancer));
        closeA();
        // Passes only if the balancer moves on to B after A refuses the connection.
        assertEquals('B', call(balancer));
    }

    @Test
    void roundRobinTakesTurnsAndFailsOverWhenOneIsGone() throws Throwable {
        MisaRiaRoundRobinLoadBalancerImpl balancer = new MisaRiaRoundRobinLoadBalancerImpl(MisaRiaEmptyLoggerImpl.getInstance(), 0, 2, 100);
        balancer.setMisaRiaLoadBalancerProperties(properties());
        // Started so the refresh thread runs; it is stopped in the finally below.
        balancer.start();
        try {
            // Two microservices on the same two servers: each takes its own turns.
            Set<Character> seen = new HashSet<>();
            Set<Character> seenByOther = new HashSet<>();
            // The calls repeat for up to 10 seconds, 100 ms apart, until both names have seen both
            // letters, rather than expecting a strict alternation.
            long deadline = System.currentTimeMillis() + 10000;
            while ((seen.size() < 2 || seenByOther.size() < 2) && System.currentTimeMillis() < deadline) {
                seen.add(call(balancer, "sample"));
                seenByOther.add(call(balancer, "other"));
                Thread.sleep(100);
            }
            assertEquals(Set.of('A', 'B'), seen);
            assertEquals(Set.of('A', 'B'), seenByOther);

            closeA();
            // Five calls in a row, so no turn may land on the closed server.
            for (int i = 0; i < 5; i++) {
                assertEquals('B', call(balancer));
            }
        } finally {
            // In finally, so the refresh thread ends even when an assertion fails.
            balancer.stop();
        }
    }

    /**
     * Closes server A and waits until the system refuses connections to its port.
     */
    private void closeA() throws Exception {
        int port = serverA.getLocalPort();
        serverA.close();
        long deadline = System.currentTimeMillis() + 5000;
        // A connect may still succeed right after the close; probing until one is refused keeps
        // the following asserts from racing the close, and after 5 seconds the method returns
        // anyway.
        while (System.currentTimeMillis() < deadline) {
            // A connect that succeeds is closed by try-with-resources and retried after 50 ms.
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                Thread.sleep(50);
            } catch (IOException refused) {
                return;
            }
        }
    }

    private static char call(MisaRiaBaseLoadBalancer balancer) throws Throwable {
        return call(balancer, "sample");
    }

    private static char call(MisaRiaBaseLoadBalancer balancer, String microserviceName) throws Throwable {
        return balancer.<Character>executeBalanceCommunication(microserviceName, PortType.JLRMC, new MisaRiaLoadBalancerCommunicationResultFunction() {
            @Override
            public Character doCommunication(Socket socket) throws Throwable {
                // Reads one byte, the server's letter; -1 from a closed stream casts to a char
                // that no assertion accepts.
                return (char) socket.getInputStream().read();
            }
        });
    }

    private MisaRiaLoadBalancerProperties properties() {
        MisaRiaLoadBalancerProperties properties = new MisaRiaLoadBalancerProperties();
        properties.setMainServerName("NODE_A");
        // Both nodes share the loopback address, and only the port taken from each server socket
        // tells them apart.
        properties.setMisaRiaMainServerInZoneConfigurations(new MisaRiaMainServerInZoneConfiguration[]{
                new MisaRiaMainServerInZoneConfiguration("NODE_A", "127.0.0.1", serverA.getLocalPort(), 0, 0, 0),
                new MisaRiaMainServerInZoneConfiguration("NODE_B", "127.0.0.1", serverB.getLocalPort(), 0, 0, 0)});
        return properties;
    }

    private static ServerSocket answering(char letter) throws IOException {
        // Port 0 lets the system pick a free port.
        ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // The loop ends after close: accept then throws, the exception is swallowed, and
            // isClosed stops the loop.
            while (!serverSocket.isClosed()) {
                try (Socket socket = serverSocket.accept()) {
                    // One letter, then the connection closes, so each call gets exactly one byte.
                    socket.getOutputStream().write(letter);
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // Daemon, so these threads do not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        return serverSocket;
    }
}
