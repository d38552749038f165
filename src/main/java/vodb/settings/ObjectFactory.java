package vodb.settings;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * XmlRegistry lets a JAXB context built for this package find Config.
 */
@XmlRegistry
public class ObjectFactory {

	
    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: vodb.settings
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Config }
     * 
     */
    public Config createConfig() {
        // Returns an empty Config with every field at its default.
        return new Config();
    }

}
