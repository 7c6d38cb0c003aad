/*
 * Holds one dictionary's metadata, filled once by init from the constructor. From the url it
 * derives a dotted path, which serves as the id and is what Bookmarks.isOpusUrl compares bookmark
 * urls against. When no download url is given and the url has the fixed pdb form, it also derives
 * download urls by swapping the prefix for the dicts directory. The other members return fields
 * unchanged.
 */
package com.fenlerel.msdict.viewer;

/**
 * Information about a dictionary.
 */
public class DictionaryInfo
{
    public String dictName;
    protected String url;
    protected String path;
    protected String description;
    protected int size;
    protected int version;
    protected String downloadUrl;
    protected String alternateUrl;
    protected String alternateDownloadUrl;
    protected String name;
    protected boolean opus = false;
    
    /**
     * Creates a new DictionaryInfo object.
     */
    public DictionaryInfo(String name, String dictName, int size, int version,
            String url, String description, String downloadUrl,
            String alternateUrl, String alternateDownloadUrl, boolean opus)
    {
    	init(name, dictName, size, version, url, description, downloadUrl,
    			alternateUrl, alternateDownloadUrl, opus);
    }

    public String getName()
    {
    	return name;
    }    
    
    /**
     * url must not be null, because startsWith and indexOf are called on it unconditionally.
     */
    void init(String name, String dictName, int size, int version,
            String url, String description, String downloadUrl,
            String alternateUrl, String alternateDownloadUrl, boolean opus)
    {
        this.url = url;
        this.name = name;
        this.dictName = dictName;
        this.size = size;
        this.version = version;
        this.description = description;
        
        this.downloadUrl = downloadUrl;
        // The derived download url keeps only the file part after the fixed prefix and puts it
        // behind the dicts directory.
        if (this.downloadUrl == null && 
        	this.url.startsWith("http://dicts.example/cgi-bin/pdb?file=")) 
        {
            this.downloadUrl = "http://dicts.example/dicts/" + 
                                this.url.substring("http://dicts.example/cgi-bin/pdb?file=".length());
        }

        this.alternateUrl = alternateUrl;
        this.alternateDownloadUrl = alternateDownloadUrl;
        // The alternate url gets the same derivation, but only when it is present and no alternate
        // download url was supplied.
        if (this.alternateUrl != null && this.alternateDownloadUrl == null && 
        	this.alternateUrl.startsWith("http://dicts.example/cgi-bin/pdb?file=")) 
        {
            this.alternateDownloadUrl = "http://dicts.example/dicts/" + 
                                        this.alternateUrl.substring("http://dicts.example/cgi-bin/pdb?file=".length());
        }
        
        this.opus = opus;
        
        int rp = url.indexOf(":");
        
        if (rp >= 0)
        {
        	rp++;
        	while (url.charAt(rp) == '/')
            {
        		rp++;
            }
        	path = url.substring(rp);        	
        }
        else
        {
        	// Without a colon the whole url is used as the path before the same replacements.
        	path = url;
        }
        path = path.replace('/', '.');
        path = path.replace('?', '.');
        path = path.replace(':', '.');
    }
    
    public String getUrl()
    {
        return url;
    }

    public String getPath()
    {
    	return path;
    }

    public String getDictName()
    {
        return dictName;
    }

    public String getDescription()
    {
        return description;
    }
    
    public int getSize()
    {
        return size;
    }
    
    public int getVersion()
    {
        return version;
    }

    public String getDownloadUrl()
    {
        return downloadUrl;
    }

    public String getAlternateUrl()
    {
        return alternateUrl;
    }

    public String getAlternateDownloadUrl()
    {
        return alternateDownloadUrl;
    }

    public boolean isOpus()
    {
    	return opus;
    }

    /**
     * The id the screens keep for the dictionary: its path.
     */
    public String getId()
    {
        return path;
    }

    /**
     * The language the dictionary is searched in: its dictName, e.g. "en-fr".
     */
    public String getLanguage()
    {
        return dictName;
    }

    /**
     * Paid dictionaries are the opus ones.
     */
    public boolean isPaid()
    {
        return opus;
    }
}
