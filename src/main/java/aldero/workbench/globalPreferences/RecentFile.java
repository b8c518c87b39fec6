package aldero.workbench.globalPreferences;

import java.io.File;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One entry of the recent files list: a file and the time in milliseconds it was last loaded.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class RecentFile
{
    @XmlAttribute( name = "path" )
    private String path;

    @XmlAttribute( name = "lastLoaded" )
    private long lastLoaded;

    // for JAXB
    private RecentFile()
    {
    }

    public RecentFile( File file, long lastLoaded )
    {
        this.path = file.getPath();
        this.lastLoaded = lastLoaded;
    }

    public File getFile()
    {
        return new File( path );
    }

    public long getLastLoaded()
    {
        return lastLoaded;
    }

    @Override
    public boolean equals( Object o )
    {
        if( this == o )
        {
            return true;
        }
        if( o == null || getClass() != o.getClass() )
        {
            return false;
        }
        RecentFile that = (RecentFile) o;
        return lastLoaded == that.lastLoaded && path.equals( that.path );
    }

    @Override
    public int hashCode()
    {
        return 31 * path.hashCode() + Long.hashCode( lastLoaded );
    }
}
