/*
 * Property keys for remote object attributes, each with a display label returned by description().
 */
package synetia.services.api;

public enum ObjectProperty {
	
	/**
	 * This constant and the next two carry an empty label, unlike the labelled fields below.
	 */
	notloaded(""),
	rawchangedate(""),
	rawcreationdate(""),
	
	// Default fields
	
	access("Access (RWX)"),
	asp("ASP"),
	auditing("Auditing"),
	attribute("Extended Object Attribute"),
	ccsid("CCSID"),
	changedate("Changed Date"),
	changedbyprogram("Changed by Program"),
	compiler("Compiler"),
	compression("Compression"),
	creationdate("Creation Date"),
	creatorsystem("Created on System"),
	creatoruserprofile("Created with User Profile"),
	daysused("Days used"),
	directory("Directory"),
	digitallysigned("Digitally signed"),
	domain("Domain"),
	filename("File Name"),
	freeSpace("Free Space"),
	fileSystem("File System"),
	fileSystemType("File System Type"),
	journal("Journal"),
	journalomittedentries("Journal Omitted Entries"),
	journalimages("Journal Images"), 
	journalstartdate("Journal Start Date"),
	journalstatus("Journal Status"),
	lastuseddate("Last Used Date"),
	licensedprogram("Licensed Program"),
	library("Library"),
	name("Name"),
	/**
	 * The label states that the size is given in bytes.
	 */
	objectsize("Size (in bytes)"),
	owner("Owner"),
	ptf("PTF"),
	resetdate("Reset Date"),
	restoredate("Restore Date"),
	symbolicLink("Symbolic Link"),
	saveactivedate("Save Active Date"),
	savecommand("Save Command"),
	savedate("Save Date"),
	savedevice("Save Device"),
	savefile("Save File"),
	savefileupdateddate("Save File Updated Date"),
	savefilelabel("Save File Label"),
	savefilesequenceid("Save File Sequence Number"),
	savefilevolumeid("Save File Volume Id"),
	sourcefile("Source File"),
	sourcefileupdateddate("Source File Updated Date"),
	sourcetype("Source Type"),
	storagestatus("Storage Status"),
	/**
	 * IObjectPropertiesStore.getDescription reads this key to build an object's description text.
	 */
	textdescription("Text Description"),
	type("Type"),
	usageinfoupdated("Usage Info Updated"),
	userchanged("User Changed"),
	userdefinedattribute("User Defined Attribute");
	
	private final String description;

   /**
    * Each constant passes its label here; enum constructors are implicitly private, so no other
    * labels can be created.
    */
   ObjectProperty(String description) {
	   this.description = description;
   }
   
   /**
    * Returns the label given to the constructor, which is empty for the first three constants.
    */
   public String description() { return description; }
}
