/*
 * Keeps a JAXB-mapped list of recently loaded files, each with a load time. Each add stores the
 * file's absolute form, sorts newest first, drops older duplicates and trims to five entries.
 * Equality and hash depend only on the entry list.
 */
package aldero.workbench.globalPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "RecentFiles")

public class RecentFiles
{
    private static final int ARBITRARY_LIMIT = 5;

    private List<RecentFile> entries = new ArrayList<>();

    public List<RecentFile> getEntries()
    {
        return entries;
    }

    @XmlElement( name = "entry", type = RecentFile.class )
    public void setEntries( List<RecentFile> entries )
    {
        this.entries = entries;
    }

    public void addFile( File file )
    {
        addFileAt(file, System.currentTimeMillis() );
    }

    public void addFileAt( File file, long ms )
    {
        // Absolute form makes a relative and an absolute path to the same file equal as File
        // objects, so duplicate removal can catch them.
        entries.add( new RecentFile( file.getAbsoluteFile(), ms ) );
        trimToLimit( ARBITRARY_LIMIT );
    }

    private void trimToLimit(int limit )
    {
        // newest first, so duplicate removal keeps the most recent entry of each file
        sortByLastLoaded();
        removeDuplicates();
        while( entries.size() > limit )
        {
            // Removes from the tail, which after sorting holds the oldest entries; adding a sixth
            // distinct file drops the oldest one.
            entries.remove( entries.size() - 1 );
        }
    }

    private void sortByLastLoaded()
    {
        // Collections.sort is stable, so entries with equal times keep their relative order.
        Collections.sort( entries, Comparator.comparing( RecentFile::getLastLoaded )
                                             .reversed() );
    }

    private void removeDuplicates()
    {
        // Files seen so far; since the list is newest first, the first occurrence kept is the
        // newest.
        Set<File> allRepeadyAddedFiles = new HashSet<>();
        Iterator<RecentFile> iter = entries.iterator();
        while( iter.hasNext() )
        {
            RecentFile recentFile = iter.next();
            if( allRepeadyAddedFiles.contains( recentFile.getFile() ) )
            {
                iter.remove();
            }
            else
            {
                allRepeadyAddedFiles.add( recentFile.getFile() );
            }
        }
    }

    public List<File> getRecentFilesSorted()
    {
        // Returns a new list in the current entry order, which is newest first only after an add,
        // since setEntries does not sort.
        List<File> rv = new ArrayList<>();

        for( RecentFile recentFile : entries )
        {
            rv.add( recentFile.getFile() );
        }
        return rv;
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
        RecentFiles that = (RecentFiles) o;
        return entries != null ? entries.equals( that.entries ) : that.entries == null;
    }

    @Override
    public int hashCode()
    {
        return entries != null ? entries.hashCode() : 0;
    }
}
