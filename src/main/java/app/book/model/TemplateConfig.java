/*
 * Describes one calendar template by type and templateName, and derives local and server locations
 * from them. getXmlUrl returns a local folder under StoragePaths.calendarDir built from type and
 * templateName. getServerXmlUrl picks one of two fixed server folders by whether type is desk.
 * getBgDir returns one shared background folder whatever the fields hold.
 */
package app.book.model;

import android.content.Context;

import java.io.Serializable;

import app.config.PathJoiner;
import app.storage.FileDownloader;
import app.storage.StoragePaths;

public class TemplateConfig implements Serializable {
	public int version = 1;
	public String name = "";
	public String type = "";
	public String folder= "";
	public String templateName = "";
	public String rootUrl = "";
	public String iconDir = "";
	public String downloadUrl = "";
	public String previewUrl = "";
	public String thumbUrl = "";
	public int pageCount = 0;

	/**
	 * Example: type desk with templateName sd_app_animal gives calendarDir +
	 * desk/sd_app_animal/xml/.
	 */
	public String getXmlUrl()
	{
		return (StoragePaths.calendarDir + type + "/" + templateName + "/") + "xml/";
	}

	public
	String
	getServerXmlUrl(
		Context	context
	)
	{
		if( type.equals("desk") )	{
			FileDownloader.setContext(context);
			return	"https://cdn.example//download/calendar/desk/animal/xml/";
		}
		else	{
			FileDownloader.setContext(context);
			return	"https://cdn.example//download/calendar/mini/simple/xml/";
		}
	}

	public
	String
	getBgDir()
	{
		return	PathJoiner.join( new StringBuilder(), StoragePaths.calendarDir, "bg/" );
	}

	public
	boolean
	isAnimalTemplate()
	{
		// True only for type desk with sd_app_animal, or for any other type with mn_app_simple.
		boolean	ret = false;

		if( type.equals("desk") )	{
			if( templateName.equals("sd_app_animal") )	{
				ret = true;
			}
		}
		else	{
			if( templateName.equals("mn_app_simple") )	{
				ret = true;
			}
		}

		return	ret;
	}
}
