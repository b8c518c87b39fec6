package aldero.workbench.workspace;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The window layout saved beside a program: the main frame bounds and the tool window layout.
 */
@XmlRootElement( name = "Workspace" )
@XmlAccessorType( XmlAccessType.FIELD )
public class ObriliaWorkspace
{
    @XmlElement( name = "mainFrame" )
    private MainFrameConfig mainFrameConfig;

    @XmlElement( name = "toolWindows" )
    private MydoggyConfig mydoggyConfig;

    // for JAXB
    private ObriliaWorkspace()
    {
    }

    public ObriliaWorkspace( MainFrameConfig mainFrameConfig, MydoggyConfig mydoggyConfig )
    {
        this.mainFrameConfig = mainFrameConfig;
        this.mydoggyConfig = mydoggyConfig;
    }

    public MainFrameConfig getMainFrameConfig()
    {
        return mainFrameConfig;
    }

    public MydoggyConfig getMydoggyConfig()
    {
        return mydoggyConfig;
    }
}
