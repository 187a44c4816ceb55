package app.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * Custom SSLSocketFactory that removes TLS_DHE_RSA_WITH_AES_256_GCM_SHA384
 * from the cipher suites of the wrapped factory and of the sockets it creates.
 */
public class CipherSuiteSocketFactory extends SSLSocketFactory {
    
    private final SSLSocketFactory delegate;
    
    public CipherSuiteSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }
    
    /**
     * Returns the factory's default cipher suites without TLS_DHE_RSA_WITH_AES_256_GCM_SHA384
     */
    private static String[] filterDefaultCipherSuites(SSLSocketFactory factory) {
        String[] defaultCiphers = factory.getDefaultCipherSuites();
        List<String> filteredCiphers = new ArrayList<>(Arrays.asList(defaultCiphers));
        // Removes only the first exact match; other suites and their order are kept.
        filteredCiphers.remove("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384");
        return filteredCiphers.toArray(new String[0]);
    }

    private static String[] filterSupportedCipherSuites(SSLSocketFactory factory) {
        String[] supportedCiphers = factory.getSupportedCipherSuites();
        List<String> filteredCiphers = new ArrayList<>(Arrays.asList(supportedCiphers));
        filteredCiphers.remove("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384");
        return filteredCiphers.toArray(new String[0]);
    }
    
    @Override
    public String[] getDefaultCipherSuites() {
        return filterDefaultCipherSuites(delegate);
    }
    
    @Override
    public String[] getSupportedCipherSuites() {
        return filterSupportedCipherSuites(delegate);
    }
    
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // Every created socket is cast to SSLSocket, so the delegate must be an SSL factory or a
        // ClassCastException follows.
        Socket socket = delegate.createSocket(host, port);
        // The enabled list is the delegate's defaults minus the one suite, replacing whatever the
        // delegate enabled on the socket.
        String [] delegated = filterDefaultCipherSuites(delegate);
        ((javax.net.ssl.SSLSocket) socket).setEnabledCipherSuites(delegated);
        return socket;
    }
    
    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        Socket socket = delegate.createSocket(address, port);
        String[] delegated = filterDefaultCipherSuites(delegate);
        ((javax.net.ssl.SSLSocket) socket).setEnabledCipherSuites(delegated);
        return socket;
    }
    
    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = delegate.createSocket(host, port, localAddress, localPort);
        String[] delegated = filterDefaultCipherSuites(delegate);
        ((javax.net.ssl.SSLSocket) socket).setEnabledCipherSuites(
            delegated);
        return socket;
    }
    
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        String[] delegated = filterDefaultCipherSuites(delegate);
        ((javax.net.ssl.SSLSocket) socket).setEnabledCipherSuites(
            delegated);
        return socket;
    }
    
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layering over an existing socket gets the same filtering as the other overloads.
        Socket createdSocket = delegate.createSocket(socket, host, port, autoClose);
        String[] delegated = filterDefaultCipherSuites(delegate);
        ((javax.net.ssl.SSLSocket) createdSocket).setEnabledCipherSuites(
            delegated);
        return createdSocket;
    }
}
