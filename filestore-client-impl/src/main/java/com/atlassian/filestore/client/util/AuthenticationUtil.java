package com.atlassian.filestore.client.util;

import com.atlassian.fugue.Pair;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static java.util.Objects.requireNonNull;
import static java.util.concurrent.TimeUnit.HOURS;

/**
 * Signs the tokens that authorise requests to the file store.
 */
public class AuthenticationUtil
{
    /**
     * Generates a JWT signed with HS256 by the secret key, issued by the client and valid for one
     * hour. Its access claim maps each URN to the actions granted on it.
     *
     * @param clientId   the client id
     * @param secretKey  the client's secret key
     * @param accessUrns the URNs and actions to grant
     * @return the signed token
     */
    @SafeVarargs
    public static String generateJWT(final String clientId, final String secretKey, final Pair<String, List<String>>... accessUrns)
    {
        final Map<String, Object> access = new LinkedHashMap<>();
        for (final Pair<String, List<String>> urn : accessUrns)
        {
            access.put(urn.left(), urn.right());
        }
        final Date issuedAt = new Date();
        return JWT.create()
                .withIssuer(requireNonNull(clientId))
                .withIssuedAt(issuedAt)
                .withExpiresAt(new Date(issuedAt.getTime() + HOURS.toMillis(1)))
                .withClaim("access", access)
                .sign(Algorithm.HMAC256(requireNonNull(secretKey)));
    }
}
