package aldero.workbench.globalPreferences;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import obrilia.RecentFilesLoader;

public class RecentFilesTest
{
    private static File abs( String name )
    {
        return new File( name ).getAbsoluteFile();
    }

    @Test
    public void keepsTheFiveNewestFilesNewestFirst()
    {
        RecentFiles rf = new RecentFiles();
        for( int i = 1; i <= 7; i++ )
        {
            rf.addFileAt( new File( "f" + i ), i * 10 );
        }
        assertEquals( Arrays.asList( abs( "f7" ), abs( "f6" ), abs( "f5" ), abs( "f4" ), abs( "f3" ) ),
                      rf.getRecentFilesSorted() );
    }

    @Test
    public void aFileAddedAgainIsKeptOnceAtItsNewestTime()
    {
        RecentFiles rf = new RecentFiles();
        rf.addFileAt( new File( "a" ), 10 );
        rf.addFileAt( new File( "b" ), 20 );
        rf.addFileAt( abs( "a" ), 30 );
        assertEquals( Arrays.asList( abs( "a" ), abs( "b" ) ), rf.getRecentFilesSorted() );
        assertEquals( 30, rf.getEntries().get( 0 ).getLastLoaded() );
    }

    @Test
    public void aSavedListLoadsBackEqual() throws Exception
    {
        RecentFiles rf = new RecentFiles();
        rf.addFileAt( new File( "a" ), 10 );
        rf.addFileAt( new File( "b" ), 20 );
        File xml = File.createTempFile( "recentFiles", ".xml" );
        try
        {
            RecentFilesLoader loader = new RecentFilesLoader();
            loader.save( rf, xml );
            assertEquals( rf, loader.load( xml ) );
        }
        finally
        {
            xml.delete();
        }
    }
}
