/*
 * A Properties map that encrypts the values of listed keys with CryptoTool when stored and
 * decrypts them when read back. If either conversion throws, the error is logged and the
 * unconverted value is used.
 */
package apps.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PropertiesWithCrypto extends Properties{
	private static final long serialVersionUID = 6288999730127047929L;
	private static final String spublickey = "PUBLIC_KEY_PLACEHOLDER";
	private List<String> cryptoFields = new ArrayList<String>();
	private CryptoTool ct = new CryptoTool();
	
	/**
	 * The names are copied, so later changes to the caller's list have no effect.
	 */
	public PropertiesWithCrypto(List<String> cryptofields) {
		this.cryptoFields.addAll(cryptofields);
	}
	
	public String getProperty(String name, String defaultValue) {
		String result = super.getProperty(name, defaultValue);
		Logger.d("PropertiesWithCrypto", "name:"+name+" value:"+ result);
		try{
			Logger.d("PropertiesWithCrypto", "cryptoFields.indexOf(name):"+cryptoFields.indexOf(name));
			// The default value is also decrypted when the key is absent, so defaults for listed
			// keys must be encrypted.
			if(cryptoFields.indexOf(name)!=-1)
				result = ct.getDecString(result);
		}
		catch(Exception e){Logger.e(e);}
		return result;
	}
	
	public Object setProperty(String name, String value){
		String result = value;
		try{
			if(cryptoFields.indexOf(name)!=-1)
				result = ct.getEncString(result);
		}
		catch(Exception e){Logger.e(e);}
		// Returns the previous stored value, which for listed keys is still in encrypted form.
		return super.setProperty(name, result);
	}
}
