/*
 * Gives the native side file-like access to app assets. AssetOpen reads a whole asset into memory
 * under an id the caller picks. AssetRead, AssetSeek and AssetTell then move a cursor through that
 * byte array, and AssetClose or Term release it. Init must supply the activity before any asset
 * call, since every asset access goes through its AssetManager. The static AssetFlush and the
 * existence and copy helpers work on regular files.
 */
package com.norvitra.talesoflink;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AssetLoader
{

	/**
	 * Open entries in insertion order. Lookups take the first entry whose id matches.
	 */
	List<ReadData> file_list;
	Activity m_MyActivity;

	public AssetLoader()
	{
		file_list = new ArrayList<ReadData>();
	}

	/**
	 * Writes a 4-byte file in the documents folder, forces it to disk with sync, then deletes it.
	 * Any IOException is swallowed.
	 */
	static public void AssetFlush()
	{
		try
		{
			String filepath = MainActivity.LocalDocuments_Path + "/dummy.txt";
			
			FileOutputStream ostr = new FileOutputStream( filepath );
			byte[] buffer = new byte[ 4 ];
			ostr.write( buffer , 0 , buffer.length );
			ostr.getFD().sync();
			ostr.close();
			File file = new File( filepath );
			file.delete();
		}
		catch( IOException e )
		{
			if( DebugLog.isDebug )
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes only the first entry with this id. An unknown id does nothing.
	 */
	public void AssetClose( int file_id )
	{
		ReadData data = SerachBuffer( file_id );
		if( data != null )
		{
			data.buffer = null;
			data.file = null;
			file_list.remove( data );
		}
	}

	/**
	 * Copies an asset to a file in 32 KB chunks and syncs before closing. Both streams are closed
	 * on failure too; failures are printed only when debuggable.
	 */
	public void AssetCopy( String src , String dest )
	{
		try( InputStream istr = m_MyActivity.getAssets().open( src );
			FileOutputStream ostr = new FileOutputStream( dest ) )
		{
			int readSize = 0;
			byte[] buffer = new byte[ 2048*16 ];
			while( ( readSize = istr.read( buffer ) ) > -1 )
			{
				ostr.write( buffer , 0 , readSize );
			}
			ostr.getFD().sync();
		}
		catch( IOException e )
		{
			if( DebugLog.isDebug )
			{
				e.printStackTrace();
			}
		}
	}

	public byte[] AssetFullRead( int file_id )
	{
		ReadData data = SerachBuffer( file_id );
		if( data == null )
		{
			return null;
		}
		return data.buffer;
	}

	/**
	 * The id is not checked for duplicates. A second open with an id already in use appends a new
	 * entry, but lookups still find the older one. On an IOException the entry is removed and -1
	 * is returned; otherwise the given id is returned and the cursor is at 0.
	 */
	public int AssetOpen( String name , int file_id )
	{

		DebugLog.v( "AssetOpen" , "File:" + name );
		ReadData data = CreateNewBuffer( file_id );
		try
		{
			InputStream istr = m_MyActivity.getAssets().open(  name );
			ByteArrayOutputStream ostr = new ByteArrayOutputStream();
			int readSize = 0;
			byte[] buffer = new byte[ 2048*16 ];
			while( ( readSize = istr.read( buffer ) ) > -1 )
			{
				ostr.write( buffer , 0 , readSize );
			}
			data.buffer = ostr.toByteArray();
			data.file = name;
			istr.close();
		}
		catch( IOException e )
		{
			if( DebugLog.isDebug )
			{
				e.printStackTrace();
			}
			file_list.remove( data );
			return -1;
		}
		data.pos = 0;
		return data.id;
	}

	/**
	 * The length is clamped to what is left. With a 10-byte buffer, pos 8 and len 5, end_pos is
	 * 13, so len becomes 2 and pos ends at 10. Further reads then return empty arrays.
	 */
	public byte[] AssetRead( int file_id , int len )
	{
		ReadData data = SerachBuffer( file_id );
		if( data == null )
		{
			return null;
		}
		int end_pos = data.pos + len;
		int total_len = data.buffer.length;
		if( end_pos > total_len )
		{
			len = total_len - data.pos;
		}
		byte[] ret = new byte[ len ];
		System.arraycopy( data.buffer , data.pos , ret , 0 , len );
		data.pos += len;
		return ret;
	}

	/**
	 * Origin 0 counts from the start, 1 from the cursor and 2 from the end, and any other origin
	 * leaves the cursor where it is. The result is clamped to [0, size]. For size 100, origin 2
	 * with offset -10 gives 90, and offset 20 is clamped to 100.
	 */
	public int AssetSeek( int file_id , int offset , int origin )
	{
		ReadData data = SerachBuffer( file_id );
		if( data == null )
		{
			return -1;
		}
		int target_pos = data.pos;
		int total_size = data.buffer.length;
		if( origin == 0 )
		{
			target_pos= offset;
		}
		else if( origin == 1 )
		{
			target_pos= data.pos + offset;
		}
		else if( origin == 2 )
		{
			target_pos= total_size + offset;
		}
		if( target_pos > total_size )
		{
			target_pos = total_size;
		}
		else if( target_pos < 0 )
		{
			target_pos = 0;
		}
		data.pos = target_pos;

		return data.pos;
	}

	/**
	 * An unknown id returns 0, which looks the same as a cursor at the start.
	 */
	public int AssetTell( int file_id )
	{
		ReadData data = SerachBuffer( file_id );
		if( data == null )
		{
			return 0;
		}
		return data.pos;
	}

	protected ReadData CreateNewBuffer( int file_id )
	{
		ReadData ret = new ReadData();
		ret.id = file_id;
		file_list.add( ret );
		return ret;
	}

	public void Init( Activity activity )
	{
		m_MyActivity = activity;
	}

	/**
	 * Returns an int flag, 1 if the asset can be opened and 0 otherwise, rather than a boolean.
	 */
	public int IsAssetFile( String path )
	{
		int isAsset = 0;
		try
		{
			// Assets内かを調べる
			InputStream istr = m_MyActivity.getAssets().open(  path );
			istr.close();
			isAsset = 1;
		}
		catch( IOException e )
		{
			
		}
		return isAsset;
	}

	public boolean IsFile( String file_name )
	{
		boolean isFile = false;
		try
		{
			FileInputStream istr = new FileInputStream( file_name );
			istr.close();
			isFile = true;
		}
		catch( IOException e )
		{

		}
		return isFile;
	}

	/**
	 * Linear scan that returns the first entry with a matching id, or null.
	 */
	protected ReadData SerachBuffer( int file_id )
	{
		for( int loc = 0 ; loc < file_list.size() ; loc++ )
		{
			ReadData search = file_list.get( loc );
			if( search.id == file_id )
			{
				return search;
			}
		}
		return null;
	}

	public void Term()
	{
		for( int loc = 0 ; loc < file_list.size() ; loc++ )
		{
			ReadData data = file_list.get( loc );
			data.buffer = null;
			data.file = null;
		}
		file_list.clear();
	}

	static class ReadData
	{

		public byte[] buffer;
		public int pos;
		public String file;
		public int id;

		public ReadData()
		{
			id = 0;
			pos = 0;
			buffer = null;
			file = null;
		}

	}

}
