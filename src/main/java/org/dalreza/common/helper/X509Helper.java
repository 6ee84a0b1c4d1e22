package org.dalreza.common.helper;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

/**
 * Helper for reading X.509 certificates.
 */
public class X509Helper {

	private static final X509Helper instance = new X509Helper();

	private X509Helper() {
	}

	public static X509Helper getInstance() {
		return instance;
	}

	/**
	 * Returns the first subject alternative name of the given type, as given by
	 * X509Certificate.getSubjectAlternativeNames (for example 1 is the rfc822Name, the e-mail
	 * address, returned as a String).
	 * 
	 * @throws CertificateParsingException if the certificate has no such name or cannot be read
	 */
	public Object getAlternateName(X509Certificate certificate, int type) throws CertificateParsingException {
		Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
		if (alternativeNames != null) {
			for (List<?> alternativeName : alternativeNames) {
				if (((Integer) alternativeName.get(0)).intValue() == type && alternativeName.get(1) != null) {
					return alternativeName.get(1);
				}
			}
		}
		throw new CertificateParsingException(String.format("No subject alternative name of type %d", type));
	}
}
