/*
 * Keeps an ordered list of file names for one document, optionally with their contents in memory,
 * and moves them between disk, memory and a zip stream. Once created, data runs parallel to files,
 * so index n names and holds the same file; getStream and getData read memory when data exists and
 * the disk otherwise. unzip replaces both lists with the archive's entries, while deleteFiles
 * removes the named disk files and leaves memory as it is.
 */
package click2post;

import freelance.ResCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Seznam souboru dokumentu a jejich pripadna data v pameti.
 * 
 */
public class DocumentFiles
{
  Vector<String> files;
  /**
   * Null until the first add with contents or an unzip; from then on every index is served from
   * here, and an entry added by name alone holds null.
   */
  Vector<byte[]> data;
  
  public Document document; // interni podoba dokumentu

  public DocumentFiles( Document doc )
  {
    document=doc;
    files=new Vector<String>();
  }

  public void add( String fname )
  {
    files.add( fname );
    if( data!=null )
      data.add( null );
  }

  public void add( String fname, byte[] fileData )
  {
    if( data==null )
    {
      data=new Vector<byte[]>();
      // Pads with nulls for files added earlier by name, keeping index n of data aligned with
      // index n of files.
      while( data.size()<files.size() )
        data.add( null );
    }
    
    files.add( fname );
    data.add( fileData );
  }

  public String get( int index )
  {
    return( files.get( index ));
  }

  /**
   * Vraci index prvniho souboru, jehoz nazev obsahuje zadane retezce (bez ohledu na velikost pismen).
   * @param prefix - nazev obsahuje tento retezec, napr. FAK_
   * @param suffix - nazev obsahuje tento retezec, napr. .PDF
   * @return index souboru nebo -1
   */
  public int get( String prefix, String suffix )
  {
    // Both strings may occur anywhere in the name, case ignored: "fak_1.pdf" matches prefix "FAK_"
    // with suffix ".PDF"; a null string skips its test.
    int cnt=this.files.size();
    if( prefix!=null )
      prefix=prefix.toUpperCase();
    if( suffix!=null )
      suffix=suffix.toUpperCase();

    for( int n=0; n<cnt; n++ )
    {
      String name=files.get( n ).toUpperCase();
      if( ( prefix==null || name.indexOf( prefix )!=-1 ) )
        if( ( suffix==null || name.indexOf( suffix )!=-1 ) )
          return( n );
    }
    return( -1 );
  }

  public int getCount()
  {
    return( files.size() );
  }

  public InputStream getStream( int index ) throws Exception
  {
    return( data!=null ? new ByteArrayInputStream( data.get( index ) ) : new FileInputStream( files.get( index ) ) );
  }

  public byte[] getData( int index ) throws Exception
  {
    if( data!=null )
      return( data.get( index ) );
    else
      try( FileInputStream input=new FileInputStream( files.get( index ) ) )
      {
        return( ResCache.stream2Bytes( input ) );
      }
  }

  public void zip( String fname ) throws Exception
  {
    try( FileOutputStream output=new FileOutputStream( fname ) )
    {
      zip( output );
    }
  }
  
  public void zip( OutputStream output ) throws Exception
  {
    int count=files.size();
    ZipOutputStream zip=new ZipOutputStream( output );

    for( int n=0; n<count; n++ )
    {
      byte bytes[];
      String filename=files.get( n );
      ZipEntry entry=new ZipEntry( filename );
      zip.putNextEntry( entry );

      InputStream input=getStream( n );
      bytes=ResCache.stream2Bytes( input );
      input.close();

      zip.write( bytes,0,bytes!=null ? bytes.length : 0 );
    }
    // finish completes the archive without closing output, which stays with the caller;
    // zip(String) closes its own file stream.
    zip.finish();
  }

  public void unzip( InputStream input ) throws Exception
  {
    ZipInputStream zip=new ZipInputStream( input );

    if( data!=null )
      data.clear();
    // Earlier names and data are dropped, and each entry is then read whole into memory.
    data=new Vector<byte[]>();
    files.clear();

    ZipEntry entry=null;
    while( ( entry=zip.getNextEntry() )!=null )
    {
      String filename=entry.getName();
      byte[] fileData=ResCache.stream2Bytes( zip );
      data.add( fileData );
      files.add( filename );
    }
  }

  public void unzip( String fname ) throws Exception
  {
    try( FileInputStream input=new FileInputStream( fname ) )
    {
      unzip( input );
    }
  }

  /**
   * Smaze soubory z disku. Data v pameti zustavaji ve Vector
   */
  public void deleteFiles()
  {
    int pocet=files.size();
    for( int n=0; n<pocet; n++ )
    {
      String filename=files.get( n );
      File fp=new File( filename );
      if( fp!=null )
        fp.delete();
    }
  }

}
