package com.bridarix.impl.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Provides means for creating signature envelopes and verifying their contents.
 */
public final class Signatures {
    /**
     * Creates a signature envelope by wrapping the given data insinde new parent tag (SignedData) and containing an
     * XML-DSig Signature element with a reference to root element of the data.
     *
     * @param data        XML document containing data
     * @param key         Private signing key to use
     * @param certificate X509 certificate to use
     * @throws IOException        if fails to marshal the data
     * @throws SignatureException if signing of the data fails
     */
    public static String signAndEnvelop(String data, PrivateKey key, X509Certificate certificate)
            throws IOException, SignatureException {
        // Trimming leaves no whitespace text node before the content, so the first child of
        // SignedData is the content element read below.
        String envelopedText = "<SignedData>" + data.trim() + "</SignedData>";

        Document document = fromString(envelopedText);
        Element docRoot = document.getDocumentElement();
        // Records the content root's tag name so that verifyAndExtract and extract can find it
        // again by name. The Signature element is added later as a sibling.
        docRoot.setAttribute("ContentElement", docRoot.getFirstChild().getNodeName());

        // docRoot is the parent of the generated Signature element, so the signature is appended
        // inside SignedData after the content.
        DOMSignContext signingContext = new DOMSignContext(key, docRoot);

        // Create a DOM XMLSignatureFactory that will be used to generate the enveloped signature.
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM");

        // Create a Reference to the enveloped document (in this case,
        // you are signing the whole document, so a URI of "" signifies
        // that, and also specify the SHA256 digest algorithm and
        // the ENVELOPED Transform.
        Reference sigRef = null;
        SignedInfo info = null;
        try {
            DigestMethod digest = sigFactory.newDigestMethod(DigestMethod.SHA256, null);
            // A typed null picks the newTransform(String, TransformParameterSpec) overload. A bare
            // null literal would be ambiguous with the XMLStructure overload and would not
            // compile.
            TransformParameterSpec transformSpec = null;
            Transform transform = sigFactory.newTransform(Transform.ENVELOPED, transformSpec);
            // The empty URI references the whole document. The ENVELOPED transform leaves the
            // Signature element out of the digest, which is required because the signature sits
            // inside the data it signs.
            sigRef = sigFactory.newReference("", digest, Collections.singletonList(transform), null, null);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Failed to resolve algorithm", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalStateException("Failed to use algorithm", e);
        }

        // Create the SignedInfo.
        try {
            // A typed null here picks the C14NMethodParameterSpec overload, for the same reason as
            // the transform above.
            C14NMethodParameterSpec methodSpec = null;
            CanonicalizationMethod canonicalizer = sigFactory.newCanonicalizationMethod(
                    CanonicalizationMethod.INCLUSIVE, methodSpec
            );
            SignatureMethod sigMethod = sigFactory.newSignatureMethod(SignatureMethod.RSA_SHA256, null);
            info = sigFactory.newSignedInfo(canonicalizer, sigMethod, Collections.singletonList(sigRef));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Failed to resolve algorithm", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalStateException("Failed to use algorithm", e);
        }

        // Create a KeyInfo holding the certificate's issuer and serial number
        KeyInfoFactory infoFactory = sigFactory.getKeyInfoFactory();
        // KeyInfo carries only the issuer name and serial, not the certificate. The verifier must
        // already hold the certificate, and its issuer name must produce the same string as
        // getName() here for the lookup to match.
        X509IssuerSerial keySerial = infoFactory.newX509IssuerSerial(
                certificate.getIssuerX500Principal().getName(), certificate.getSerialNumber()
        );
        X509Data keyData = infoFactory.newX509Data(Collections.singletonList(keySerial));
        KeyInfo keyInfo = infoFactory.newKeyInfo(Collections.singletonList(keyData));

        // Create the XMLSignature (key info and signed info were created above).
        XMLSignature signature = sigFactory.newXMLSignature(info, keyInfo);
        try {
            signature.sign(signingContext);
        } catch (MarshalException e) {
            throw new SignatureException("Failed to construct signed data", e);
        } catch (XMLSignatureException e) {
            throw new SignatureException("Failed to sign data", e);
        }

        // The signed envelope keeps its XML declaration. Extracted content is written without one.
        return toString(docRoot, true);
    }

    /**
     * Verifies a signature contained within a signature envelop found in data and if successful, the method returns the
     * inner data
     *
     * @param data           XML document containing data
     * @param trustedIssuers list of X509 certificates of trusted issuers
     * @return Returns the inner data
     * @throws IOException        if fails to demarshal the data
     * @throws SignatureException if signature cannot be validated
     */
    public static String verifyAndExtract(String data,
                                          Collection<X509Certificate> trustedIssuers)
            throws IOException, SignatureException {
        // Both the tag-name check and the ContentElement attribute must pass before any signature
        // work starts.
        Document document = fromString(data);
        Element docRoot = document.getDocumentElement();
        if (!docRoot.getTagName().equals("SignedData")) {
            throw new IllegalArgumentException("Unexpecetd XML structure");
        }

        String contentRootName = docRoot.getAttribute("ContentElement");
        if (contentRootName.isEmpty()) {
            throw new IllegalArgumentException("No content element reference");
        }

        // getElementsByTagName searches the whole document. Exactly one element with the recorded
        // name may exist anywhere, so a duplicate name is rejected.
        NodeList nl = document.getElementsByTagName(contentRootName);
        if (nl.getLength() != 1) {
            throw new IllegalArgumentException("Failed to resolve content root");
        }
        Element contentRoot = (Element) nl.item(0);

        // Exactly one Signature element in the XML-DSig namespace must exist. Zero or several is
        // rejected.
        nl = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (nl.getLength() != 1) {
            throw new IllegalArgumentException("Cannot find Signature element");
        }

        // Create a DOMValidateContext and specify a KeySelector
        // and document context.
        DOMValidateContext validatingContext =
                new DOMValidateContext(new IssuerKeySelector(trustedIssuers), nl.item(0));

        // Unmarshal the XMLSignature.
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM");
        XMLSignature signature = null;
        try {
            signature = sigFactory.unmarshalXMLSignature(validatingContext);
        } catch (MarshalException e) {
            throw new IOException("Failed to demarshal signature content", e);
        }

        try {
            // Content is returned only after validate returns true. Both a false result and a
            // validation error become SignatureException.
            if (!signature.validate(validatingContext)) {
                throw new SignatureException("Signature validation failed");
            }
        } catch (XMLSignatureException e) {
            throw new SignatureException("Signature validation failed", e);
        }
        return toString(contentRoot, false);
    }

    /**
     * Extracts inner data from a signature envelope without performing validation of the signature. It is recommended
     * to use this method only when validation takes place in another component/entity.
     *
     * @param data Signed XML data
     * @return Returns inner data
     * @throws IOException if fails to demarshal the data
     * @see #verifyAndExtract(String, java.util.Collection)
     */
    public static String extract(String data) throws IOException {
        // Uses the same structural checks as verifyAndExtract but never looks at the Signature
        // element.
        Document document = fromString(data);
        Element docRoot = document.getDocumentElement();
        if (!docRoot.getTagName().equals("SignedData")) {
            throw new IllegalArgumentException("Unexpecetd XML structure");
        }

        String contentRootName = docRoot.getAttribute("ContentElement");
        if (contentRootName.isEmpty()) {
            throw new IllegalArgumentException("No content element reference");
        }

        NodeList nl = document.getElementsByTagName(contentRootName);
        if (nl.getLength() != 1) {
            throw new IllegalArgumentException("Failed to resolve content root");
        }
        Element contentRoot = (Element) nl.item(0);

        return toString(contentRoot, false);
    }

    /**
     * Parses a whole XML string into a DOM. Parser setup or parse failures are reported as
     * IOException.
     */
    private static Document fromString(String data) throws IOException {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS and for unmarshalling the
        // XML-DSig elements.
        dbf.setNamespaceAware(true);

        ByteArrayInputStream input = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
        try {
            // Refuse DOCTYPE declarations so no external entities get resolved
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            return builder.parse(input);
        } catch (ParserConfigurationException e) {
            throw new IOException("Failed to create XML parser", e);
        } catch (SAXException e) {
            throw new IOException("Input parsing failed", e);
        } finally {
            input.close();
        }
    }

    private static String toString(Element element, boolean includeHeader) throws IOException {
        StringWriter output = new StringWriter();
        TransformerFactory transformerFactory = TransformerFactory.newInstance();

        Transformer transformer = null;
        try {
            transformer = transformerFactory.newTransformer();
        } catch (TransformerException e) {
            throw new IOException("Failed to create XML transformer", e);
        }

        // With includeHeader false the XML declaration is omitted, so the result can be embedded
        // in another document.
        if (!includeHeader) {
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        }
        transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
        try {
            transformer.transform(new DOMSource(element), new StreamResult(output));
        } catch (TransformerException e) {
            throw new IOException("Failed to transform XML to a string", e);
        }

        return output.toString();
    }

    /**
     * Key selector used for matching keys and available as map of X509 certificates based on certificate's issuer
     * name/serial.
     */
    private static class IssuerKeySelector extends KeySelector {
        /**
         * Map keys have the form issuer + "/" + serial. Two certificates with the same issuer and
         * serial keep only the last one added.
         */
        private final Map<String, X509Certificate> certificates = new HashMap<String, X509Certificate>();

        IssuerKeySelector(Collection<X509Certificate> certs) {
            for (X509Certificate cert : certs) {
                addCertificate(cert);
            }
        }

        void addCertificate(X509Certificate certificate) {
            String issuer = certificate.getIssuerX500Principal().getName();
            BigInteger serial = certificate.getSerialNumber();
            certificates.put(getIdString(issuer, serial), certificate);
        }

        @Override
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
                throws KeySelectorException {
            // Only signature verification is supported. A missing KeyInfo or any other purpose is
            // refused.
            if ((keyInfo == null) || (purpose != Purpose.VERIFY)) {
                throw new KeySelectorException("Cannot supply a result");
            }

            // Only X509IssuerSerial entries inside X509Data are considered, and other KeyInfo
            // content is skipped. The first entry matching a known certificate supplies the key.
            for (Object xmlStructure : keyInfo.getContent()) {
                if (xmlStructure instanceof X509Data) {
                    for (Object data : ((X509Data) xmlStructure).getContent()) {
                        if (data instanceof X509IssuerSerial) {
                            X509IssuerSerial issuerSerial = (X509IssuerSerial) data;
                            String key = getIdString(
                                    issuerSerial.getIssuerName(), issuerSerial.getSerialNumber()
                            );
                            X509Certificate cert = certificates.get(key);
                            if (cert != null) {
                                return new KeySelectorResultImpl(cert.getPublicKey());
                            }
                        }
                    }
                }
            }
            throw new KeySelectorException("No applicable keys were found");
        }

        private static String getIdString(String issuer, BigInteger serial) {
            // For example, issuer "CN=Root,O=Example" with serial 42 gives "CN=Root,O=Example/42".
            return issuer + "/" + serial.toString();
        }
    }

    /**
     * Simple holder of a {@link Key}.
     */
    private static class KeySelectorResultImpl implements KeySelectorResult {
        private final Key key;

        KeySelectorResultImpl(Key key) {
            this.key = key;
        }

        public Key getKey() {
            return key;
        }
    }
}
