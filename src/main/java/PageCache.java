import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/// this class keeps a fixed number of pages (strings) ordered by descending priority inside a RecordStore
/// the class is provided with constructor parameters that identify the maximum amount of
/// pages allowed to be cached and the name of the RecordStore that will be used to store the
/// cache - the same RecordStore name will allow the user to reload previously cached pages
public final class PageCache
{
	/// the name of the RecordStore where cached pages are loaded/saved
	private String recordName;
	
	/// an array of cached pages
	private String[] pages;
	
	/// an array of priority values for the cached pages - used to determine cache insertion point
	private int[] priorities;
	
	/// flag used to indicate if the cache must be saved to the RecordStore - set when pages change
	private boolean dirty;
	
	/// constructor takes the specified RecordStore and maximum amount of pages to cache
	public PageCache(String recordName, int maxPages) throws IllegalArgumentException
	{
		if (maxPages <= 0) throw new IllegalArgumentException("0");
		if (recordName == null) throw new IllegalArgumentException("n");
		
		// intialise application member variables - then load pages from the RecordStore
		this.recordName = recordName;
		this.pages = new String[maxPages];
		this.priorities = new int[maxPages];
		// -1 is the priority of an empty slot; the slot itself is marked empty by a null page.
		for (int i = 0; i < maxPages; i++)
			this.priorities[i] = -1;
		this.loadPages();
	}
	
	/// load all cached pages from the RecordStore into the page cache
	private final int loadPages()
	{
		byte[] bytes;
		if ((bytes = GraphicsUtil.loadRecord(this.recordName)) == null) return 0;
		
		ByteArrayInputStream bs = new ByteArrayInputStream(bytes);
		DataInputStream ds = new DataInputStream(bs);
		
		int i = 0;
		try
		{	
			// read the amount of pages from the array
			int pagecount = ds.readUnsignedByte();
			
			// iterate through array and load pages into page cache
			for (; i < pagecount && i < this.pages.length; i++)
			{
				// Capped at the array length, so a store saved with more slots loads only its
				// first pages. A read error keeps the pages read before it.
				this.priorities[i] = ds.readInt();
				this.pages[i] = ds.readUTF();
			}
		}
		catch (Exception e) {}
		
		try { bs.close(); } catch (Exception e) {}
		try { ds.close(); } catch (Exception e) {}
		
		// run garbage collector to clear + de-allocate memory
		System.gc();
		return i;
	}
	/// save all cached pages to the RecordStore
	public final void save()
	{
		if (!this.dirty) return;
		// Cleared before writing and set again if the write fails, so a failed save is retried on
		// the next call.
		this.dirty = false;
		
		ByteArrayOutputStream bs = null;
		DataOutputStream ds = null;
		
		{
			byte[] bytes = null;
			
			// start serialisation process
			bs = new ByteArrayOutputStream();
			ds = new DataOutputStream(bs);
			
			// iterate through cache to find number of pages to store
			int pagecount = 0;
			for (; pagecount < this.pages.length && this.pages[pagecount] != null; pagecount++);
			
			try
			{
				// write number of pages to be stored to the record
				ds.writeByte(pagecount);
				
				// write each page to the record along with priority value
				for (int i = 0; i < pagecount; i++)
				{
					// The count is written as one byte and read back unsigned as 0..255. writeUTF
					// throws for a page over 65535 encoded bytes, which leaves the cache dirty.
					ds.writeInt(this.priorities[i]);
					ds.writeUTF(this.pages[i]);
				}
				
				// save the generate raw byte[] data in "bs" - the entire cache is now in there
				bytes = bs.toByteArray();
	
				// save this cache into the RecordStore
				GraphicsUtil.saveRecord(this.recordName, bytes);
			}
			catch (Exception e)
			{
				// not saved: the cache still differs from the RecordStore
				this.dirty = true;
			}
			
			try { bs.close(); } catch (Exception e) {}
			try { ds.close(); } catch (Exception e) {}
		}
	}
	
	/// insert a page into the page array with the specified priority value  - the insertion
	/// code shuffles pages down to make way for the new page based on its priority
	public final void insertPage(String page, int priority)
	{
		// used to find page to store, i = destination insertion position
		int i = 0;
		
		// first locate the insertion point for the specified priority
		for (; i < this.pages.length && this.pages[i] != null; i++)
		{
			// if the value at this index has a lower priority than "priority"
			if (this.priorities[i] < priority)
			{
				// then we have found the insertion point
				
				// shuffle all pages below this index down one place to make way for new page
				for (int n = this.pages.length - 1; n > i; n--)
				{
					// Shifting from the end drops the last page when the cache is full. With
					// priorities 9, 5, 3 in three slots, inserting 6 gives 9, 6, 5, and inserting
					// 2 is ignored.
					this.priorities[n] = this.priorities[n - 1];
					this.pages[n] = this.pages[n - 1];
				}
				
				// we now have the insertion position for our new page and we have
				// made room, so break out of the loop and carry on
				break;
			}
			
		}
		
		// check if we couldn't fit this page in the cache
		if (i == this.pages.length) return; 
		
		// set the appropriate values (and dirty flag)
		this.priorities[i] = priority;
		// Equal priorities go after existing pages, since only a strictly lower priority stops the
		// search. Pages stay contiguous from index 0, which getCount and save rely on.
		this.pages[i] = page;
		this.dirty = true;
	}

	/// locate the insertion position for the specified priority without actually inserting anything
	/// returns 1 indexed insertion position value, or 0 if the page would not fit in the cache
	public final int findPosition(int priority)
	{
		int i = 0;
		// Uses the same search as insertPage. For 9, 5, 3 in a full cache, priority 6 gives 2 and
		// priority 2 gives 0.
		for (; i < this.pages.length && this.pages[i] != null; i++)
			if (this.priorities[i] < priority)
				return (i + 1);
		
		if (i == this.pages.length) return 0;
		return (i + 1);
	}
	
	/// returns the page at the specified index, or null when there is none
	public final String getPage(int index)
	{
		// An index outside 0..maxPages - 1 throws ArrayIndexOutOfBoundsException.
		return this.pages[index];
	}

	/// returns the priority value of the page at the specified index
	public final int getPriority(int index)
	{
		return this.priorities[index];
	}

	/// returns the amount of cached pages
	public final int getCount()
	{
		int i = 0;
		for (; i < this.pages.length && this.pages[i] != null; i++);
		return i;
	}
}
