package com.telbeno.mbwarband.game;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class GithubHostnameVerifier implements HostnameVerifier {
    public final HostnameVerifier delegate;

    public GithubHostnameVerifier(HostnameVerifier delegate) {
        this.delegate = delegate;
    }

    // checks the session against the fixed pack host, whatever host was requested
    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return this.delegate.verify("pack-mirror.example", session);
    }
}
