package vodb.settings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * FIELD access binds the fields directly, so the getters and setters play no part in XML binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "name",
    "description",
    "license",
    "author",
    "version",
    "date",
    "affiliation",
    "contactEmail",
    "remoteConfig",
    "helpUrl",
    "iconPath",
    "headerImagePath",
    "tinyIconPath"
})
@XmlRootElement(name = "config")
public class Config {

    // required=true shapes the generated schema; unmarshalling without a schema does not reject a
    // missing element and leaves the field null.
    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected String description;
    @XmlElement(required = true)
    protected String license;
    @XmlElement(required = true)
    protected String author;
    // A primitive float with no required flag: if the element is missing it stays 0.0, and a
    // missing version cannot be told apart from a real 0.
    protected float version;
    // Maps to xs:date, so only the calendar's year, month, day and timezone fields are written.
    @XmlElement(required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar date;
    @XmlElement(required = true)
    protected String affiliation;
    @XmlElement(required = true)
    protected String contactEmail;
    // anyURI values are kept as plain strings; no URI parsing or checking happens when they are
    // read or set.
    @XmlElement(required = true)
    @XmlSchemaType(name = "anyURI")
    protected String remoteConfig;
    @XmlElement(required = true)
    @XmlSchemaType(name = "anyURI")
    protected String helpUrl;
    // The three path fields are kept as strings, with no check that a file exists.
    @XmlElement(required = true)
    @XmlSchemaType(name = "anyURI")
    protected String iconPath;
    @XmlElement(required = true)
    @XmlSchemaType(name = "anyURI")
    protected String headerImagePath;
    @XmlElement(required = true)
    @XmlSchemaType(name = "anyURI")
    protected String tinyIconPath;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the license property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLicense() {
        return license;
    }

    /**
     * Sets the value of the license property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLicense(String value) {
        this.license = value;
    }

    /**
     * Gets the value of the author property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAuthor() {
        return author;
    }

    /**
     * Sets the value of the author property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAuthor(String value) {
        this.author = value;
    }

    /**
     * Gets the value of the version property.
     * 
     */
    public float getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     */
    public void setVersion(float value) {
        // Any float is accepted, including negative values and NaN.
        this.version = value;
    }

    /**
     * Gets the value of the date property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDate() {
        return date;
    }

    /**
     * Sets the value of the date property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDate(XMLGregorianCalendar value) {
        // Stores the given calendar itself, so later changes to it by the caller show up in this
        // config.
        this.date = value;
    }

    /**
     * Gets the value of the affiliation property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAffiliation() {
        return affiliation;
    }

    /**
     * Sets the value of the affiliation property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAffiliation(String value) {
        this.affiliation = value;
    }

    /**
     * Gets the value of the contactEmail property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContactEmail() {
        return contactEmail;
    }

    /**
     * Sets the value of the contactEmail property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContactEmail(String value) {
        this.contactEmail = value;
    }

    /**
     * Gets the value of the remoteConfig property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRemoteConfig() {
        return remoteConfig;
    }

    /**
     * Sets the value of the remoteConfig property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRemoteConfig(String value) {
        this.remoteConfig = value;
    }

    /**
     * Gets the value of the helpUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHelpUrl() {
        return helpUrl;
    }

    /**
     * Sets the value of the helpUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHelpUrl(String value) {
        this.helpUrl = value;
    }

    /**
     * Gets the value of the iconPath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIconPath() {
        return iconPath;
    }

    /**
     * Sets the value of the iconPath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIconPath(String value) {
        this.iconPath = value;
    }

    /**
     * Gets the value of the headerImagePath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHeaderImagePath() {
        return headerImagePath;
    }

    /**
     * Sets the value of the headerImagePath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHeaderImagePath(String value) {
        this.headerImagePath = value;
    }

    /**
     * Gets the value of the tinyIconPath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTinyIconPath() {
        return tinyIconPath;
    }

    /**
     * Sets the value of the tinyIconPath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTinyIconPath(String value) {
        this.tinyIconPath = value;
    }

}
