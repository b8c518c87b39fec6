package aldero.workbench.workspace;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The tool window layout as the tool window manager's persistence delegate wrote it; null when no
 * layout is stored.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class MydoggyConfig
{
    @XmlValue
    private String xmlConfig;

    public MydoggyConfig()
    {
    }

    public MydoggyConfig( String xmlConfig )
    {
        this.xmlConfig = xmlConfig;
    }

    public String getXmlConfig()
    {
        return xmlConfig;
    }
}
