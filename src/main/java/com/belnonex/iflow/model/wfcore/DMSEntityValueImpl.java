package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.dmsadapter.dataobjects.Entity;
import com.belnonex.iflow.dmsadapter.dataobjects.EntityTypeEnum;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.workflow.DMSEntityValue;

import java.io.File;

/**
 * The entries of a document store folder, or the one local copy of a checked-out document. Names
 * and types (EntityTypeEnum values) are worked out on first use and then kept.
 */
public class DMSEntityValueImpl implements DMSEntityValue
{
	private Entity[] _entities;
	private String _localPath;
	private int _localType;
	private String[] _names;
	private int[] _types;

	/** The entries of a folder listing. */
	DMSEntityValueImpl(Entity[] entities)
	{
		_entities = entities;
	}

	/**
	 * A local file.
	 * @param type an EntityTypeEnum value, or -1 to take it from the file itself
	 */
	DMSEntityValueImpl(String localPath, int type)
	{
		_localPath = localPath;
		_localType = type;
	}

	/** Returns the names of the entries. */
	public synchronized String[] getNames()
	{
		Log.println(2, "DMSEntityValueImpl.getNames");
		// Built on the first call; later calls return the same array, and changes made to it by a
		// caller are kept.
		if (_names == null) {
			if (_entities != null) {
				_names = new String[_entities.length];
				for (int i = 0; i < _entities.length; i++)
					_names[i] = _entities[i].name;
			}
			else {
				// A local copy lists its path as its only name.
				_names = new String[] { _localPath };
			}
		}
		return _names;
	}

	/** Returns the EntityTypeEnum value of each entry, in the order of getNames. */
	public synchronized int[] getTypes()
	{
		Log.println(2, "DMSEntityValueImpl.getTypes");
		if (_types == null) {
			// A folder listing comes first; the two constructors never set both.
			if (_entities != null) {
				_types = new int[_entities.length];
				for (int i = 0; i < _entities.length; i++)
					_types[i] = _entities[i].type.value();
			}
			else if (_localType < 0) {
				// -1 asks the file system; a path that does not exist is not a directory and
				// counts as a file.
				_types = new int[] { new File(_localPath).isDirectory()
						? EntityTypeEnum.eteDIR.value() : EntityTypeEnum.eteFILE.value() };
			}
			else {
				_types = new int[] { _localType };
			}
		}
		return _types;
	}
}
