/*
 * Checks XML digital signatures in DOM documents. load parses a file into a namespace-aware DOM
 * without fetching external entities or DTDs. verify finds the first Signature element, unmarshals
 * it and validates it against a key taken from the signature's own KeyInfo. The nested key
 * selector supplies that key, first from a KeyValue and then from an embedded X509 certificate,
 * and accepts a key only if its algorithm matches the signature method. verify prints the status
 * of the signature value and of each reference, then throws if core validation failed.
 */
package click2post;

import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyException;
import java.security.PublicKey;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sun.security.x509.X509CertImpl;

public class XMLSignatureVerifier
{	private static class SimpleKeySelectorResult implements KeySelectorResult
	{	private final Key key;

		SimpleKeySelectorResult(Key k)
		{	key = k;
		}

		public Key getKey()
		{	return key;
		}
	}

	/**
	 * Scans every KeyValue entry before any X509Data is tried, so a matching KeyValue wins over a
	 * certificate that matches as well.
	 */
	private static class KeyValueKeySelector extends KeySelector
	{	@Override // implements KeySelector::select
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
			throws KeySelectorException
		{	if (keyInfo == null)
			{	throw new KeySelectorException("Null KeyInfo object!");
			}

			// The cast assumes the algorithm passed in is a signature method; its URI is what
			// algEquals compares against.
			SignatureMethod signatureMethod = (SignatureMethod) method;

			PublicKey pk;

		 // Most usual way how to insert public key inside XMLSignature is to use KeyValue
		 // however, KeyValue will not be enough when you use X509Data as the key/certificate reference

			List<XMLStructure> list = keyInfo.getContent();

			for (int i = 0; i < list.size(); i++)
			{	XMLStructure xmlStructure = list.get(i);

				if (xmlStructure instanceof KeyValue)
				{	pk = null;

					try
					{	pk = ((KeyValue) xmlStructure).getPublicKey();
					}
					catch (KeyException ke)
					{	throw new KeySelectorException(ke);
					}
			 /* pk.getAlgorithm() is only DSA or RSA, so use weak comparison...
				DSA is compatible with DSA, RSA is compatible to RSA
				DSA is not compatible to RSA */

					if (algEquals(signatureMethod.getAlgorithm(), pk.getAlgorithm()))
					{	return new SimpleKeySelectorResult(pk);
					}
				}
			}

		 // Let's try to check X509 certs
		 //try to find X509Certificate
			for (XMLStructure x : keyInfo.getContent())
			{	if (x instanceof X509Data)
				{	X509Data xd = (X509Data) x;

					// Only certificate objects of this implementation class are considered; other
					// X509Data content, such as subject names, is ignored.
					for (Object o : xd.getContent())
					{	if (o instanceof X509CertImpl)
						{	PublicKey key = ((X509CertImpl) o).getPublicKey();
							if (algEquals(method.getAlgorithm(), key.getAlgorithm()))
							{	return new KeySelectorResult()
								{	public Key getKey()
									{	return key;
									}
								};
							}
						}
					}
				}
			}

			// Reached when there is neither a matching KeyValue nor a matching certificate, and
			// also when KeyInfo has no content.
			throw new KeySelectorException("No KeyValue element found!");
		}

		/**
		 * Maps a key algorithm name to the signature URIs it can verify, ignoring case. DSA
		 * matches only DSA-SHA1, and RSA matches RSA-SHA1 or RSA-SHA256. For example,
		 * algEquals(RSA_SHA256, "rsa") is true, while algEquals(RSA_SHA1, "DSA") is false, as is
		 * any other key type.
		 */
		static boolean algEquals(String algURI, String algName)
		{	if ((algName.equalsIgnoreCase("DSA") && algURI.equalsIgnoreCase(SignatureMethod.DSA_SHA1)) || (algName.equalsIgnoreCase("RSA") && (algURI.equalsIgnoreCase(SignatureMethod.RSA_SHA1) || algURI.equalsIgnoreCase(SignatureMethod.RSA_SHA256))))
			{	return true;
			}
			else
		   {	return false;
			}
		}
	}

	/**
	 * Validates only the first Signature element in the XML-DSig namespace; any further signatures
	 * in the document are ignored.
	 */
	public static void verify(org.w3c.dom.Document doc) throws Exception
	{// Find Signature element.
		NodeList nl =  doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (nl.getLength() == 0) throw new Exception("Cannot find Signature element");
       
	// Create a DOM XMLSignatureFactory that will be used to unmarshal the document containing the XMLSignature
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");

		DOMValidateContext context;

		// The context is built on the signature element and carries the key selector that supplies
		// the verification key.
		context = new DOMValidateContext(new KeyValueKeySelector(), nl.item(0));
		DOMStructure xmlStructure = new DOMStructure(nl.item(0));

		Node fNode = xmlStructure.getNode();

		fNode.normalize();

		Element fNodeAsElement = null;

		if (fNode.getNodeType() == Node.DOCUMENT_NODE) fNodeAsElement = ((org.w3c.dom.Document) fNode).getDocumentElement();
		else if (fNode.getNodeType() == Node.ELEMENT_NODE) fNodeAsElement = (Element) fNode;
		else throw new MarshalException("xmlStructure does not contain a proper Node");

		XMLSignature signature = factory.unmarshalXMLSignature(new DOMStructure(nl.item(0)));

		// Core validation covers the signature value and every reference. A failure is only
		// reported here, so the per-part diagnostics below still print.
		boolean coreValidity = signature.validate(context);

		if (!coreValidity) System.err.println("Signature failed");

		// The signature value and each reference are checked again one by one, so the output shows
		// which part failed.
		boolean signatureValid = signature.getSignatureValue().validate(context);
		System.out.println("signature validation status: " + signatureValid);

	/* check the validation status of each Reference */
		int i = 0;

		for (Reference ref : signature.getSignedInfo().getReferences())
		{	boolean refValid = ref.validate(context);
			System.out.println("ref[" + i + "] validity status: " + refValid);
			i++;
		}
		// The exception comes only after all diagnostics have been printed; on success the method
		// returns normally.
		if (!coreValidity) throw new Exception("Signature failed");
	}

	public static void verify(String fileName) throws Exception
	{	verify(load(fileName));
	}

	public static org.w3c.dom.Document load(String file) throws Exception
	{	DocumentBuilderFactory factory;

		factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required; without it getElementsByTagNameNS would not find the
		// Signature element.
		factory.setNamespaceAware(true);
	// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder builder = factory.newDocumentBuilder();

		return builder.parse(new FileInputStream(file));
	}
}
