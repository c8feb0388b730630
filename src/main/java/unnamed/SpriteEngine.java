package unnamed;

import java.util.Vector;

/**
 * script-facing 2d engine: dispatch maps command codes 0 to 28 onto handlers that pop their
 * arguments from the interpreter stack in a fixed order, and query or create commands push one int
 * or handle back. Sprite ids are slot indexes into sprites, text item ids are indexes into
 * textItems, and layers and text fields travel as handles. Each construction overwrites the static
 * instance and creates a new sequencer.
 */
public class SpriteEngine extends EngineBase
{
	// the active state of the engine
	private boolean active;

	// ptr to sequencer object
	public Sequencer sequencer = null;

	// list of Layer instances
	private Vector layers;

	// list of TextField instances
	private Vector textFields;

	// list of TextRef instances
	private Vector textItems;

	// list of Sprite instances
	private Vector sprites;

	// singleton instance
	public static SpriteEngine instance = null;

	// script callback interface
	public static ScriptInterpreter callback = null;

	// guard table keys
	public static int keyA = 0x8197;
	/**
	 * every handler first compares one of these keys with GuardTable.values[18] or values[19]. On
	 * a mismatch it returns before popping or pushing anything, so the script stack stays exactly
	 * as the caller built it. A keyA mismatch stops dispatch itself; a keyB mismatch stops only
	 * the handlers that test keyB.
	 */
	public static int keyB = 0x2a0b;

	// constructor
	public SpriteEngine()
	{
		// init to inactive
		active = false;
		// init layer list
		layers = new Vector();
		// init text field list
		textFields = new Vector();
		// init text ref list
		textItems = new Vector();
		// init sprite list
		sprites = new Vector();
		// set singleton instance
		instance = this;
		// create sequencer
		sequencer = new Sequencer();
	}

	// stop the engine clock (called on shutdown)
	public void reset()
	{
		// stop sequencer
		sequencer.setPeriod(0);
	}

	// report a sprite event to script
	public void reportSprite(Sprite sprite, int flags, int data)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// check sprite id and script callback
		int id = sprite.id;
		// sprites with a negative id raise no event, and nothing is queued until dispatch has
		// stored an interpreter in callback. Arguments go out as id, flags, data in that order.
		if (id >= 0 && callback != null)
		{
			// build event args
			Vector args = new Vector();
			// push id
			args.addElement(new Integer(id));
			// push flags
			args.addElement(new Integer(flags));
			// push data
			args.addElement(new Integer(data));
			// dispatch
			callback.queueBatch("SpriteV01", 0, this, args);
		}
	}

	// sprite text item binding hook (does nothing)
	public void bindSpriteItem(Sprite sprite, TextRef item)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
	}

	// add a new layer instance to the engine
	private void addLayer(ScriptInterpreter interp)
	{
		// check guard table
		if (keyA != GuardTable.values[18])
		{
			// handle guard condition
			return;
		}
		// get x-offset
		int offsetX = interp.popInt();
		// get y-offset
		int offsetY = interp.popInt();
		// get width
		int width = interp.popInt();
		// get height
		int height = interp.popInt();
		// create layer instance
		Layer layer = new Layer(offsetX, offsetY, width, height);
		// verify layer instance
		if (layer != null)
		{
			// register layer instance
			layers.addElement(layer);
			// return the layer handle
			interp.pushHandle(layer);
		}
	}

	// update bindings of existing layer
	private void refreshLayer(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// get layer
		Handle handle = interp.popHandle();
		// update as layer instance
		if (handle instanceof Layer)
		{
			// a null handle or a handle of another type fails instanceof and is ignored, but it
			// has still been popped.
			Layer layer = (Layer)handle;
			// bind sprite instances to current layer
			layer.bindSprites(sprites);
		}
	}

	// remove layer instance
	private void removeLayer(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// get layer
		Handle handle = interp.popHandle();
		// update as layer instance
		if (handle instanceof Layer)
		{
			// removeElement runs whatever the handle type; a handle not held in layers leaves the
			// list unchanged.
			Layer layer = (Layer)handle;
			// bind sprite instances to current layer
			layer.bindSprites(sprites);
		}
		// remove from layer list
		layers.removeElement(handle);
	}

	// move layer instance by delta
	private void moveLayer(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// get layer
		Handle handle = interp.popHandle();
		// get delta x
		int deltaX = interp.popInt();
		// get delta y
		int deltaY = interp.popInt();
		// update as layer instance
		if (handle instanceof Layer)
		{
			Layer layer = (Layer)handle;
			// translate layer
			layer.offsetBy(deltaX, deltaY);
		}
	}

	// resize layer instance
	private void resizeLayer(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// get layer
		Handle handle = interp.popHandle();
		// get new width
		int width = interp.popInt();
		// get new height
		int height = interp.popInt();
		// update as layer instance
		if (handle instanceof Layer)
		{
			Layer layer = (Layer)handle;
			// resize layer
			layer.resizeTo(width, height);
		}
	}

	// add a new text field instance
	private void addTextField(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// allocate text field instance
		TextField tmpField = new TextField();
		// verify text field instance
		if (tmpField != null)
		{
			// register text field instance
			textFields.addElement(tmpField);
		}
		// return the handle
		interp.pushHandle(tmpField);
	}

	// remove existing text field
	private void removeTextField(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// get field to remove
		Handle handle = interp.popHandle();
		// update as text field instance
		if (handle instanceof TextField)
		{
			// every TextRef owned by this field loses its owner but stays in textItems under the
			// same id. Width and height queries on such an item then push 0, because the owner is
			// null.
			TextField tmpField = (TextField)handle;
			// unbind text refs owned by this field
			for (int i = 0; i < textItems.size(); i++)
			{
				// get text ref
				TextRef itemRef = (TextRef)textItems.elementAt(i);
				// remove bindings
				if (itemRef != null)
				{
					if (itemRef.owner != null)
					{
						// identity comparison, so only refs bound to this exact field instance are
						// released.
						if (itemRef.owner == tmpField)
						{
							// remove bindings
							itemRef.owner = null;
						}
					}
				}
			}
			// clear item list
			tmpField.clearItems();
			// remove from field list
			textFields.removeElement(handle);
		}
	}

	// append text item to field
	private void appendText(ScriptInterpreter interp)
	{
		// check guard table
		if (keyA != GuardTable.values[18])
		{
			// handle guard condition
			return;
		}
		// get text field
		Handle handle = interp.popHandle();
		// get url of item source
		String sourceUrl = interp.popString();
		// parse args
		int index = interp.popInt();
		// after the handle and url, the remaining arguments are popped as line index, packed size,
		// packed hot spot, x, y. If the handle is not a TextField they are still consumed and -1 is
		// pushed.
		int size = interp.popInt();
		int hotSpot = interp.popInt();
		int xPos = interp.popInt();
		int yPos = interp.popInt();
		int result = -1;
		// update as text field instance
		if (handle instanceof TextField)
		{
			// callback is non-null here because dispatch stores an interpreter before any handler
			// runs. The source url is resolved against that first interpreter's current url, not
			// against interp.
			TextField tmpField = (TextField)handle;
			// apply to field instance
			if (tmpField != null)
			{
				// resolve source url
				String resolved = ScriptInterpreter.resolveUrl(callback.getCurrentUrl(), sourceUrl);
				// pass resolved source to interpreter
				interp.getVariable(resolved, null);
				// add item to field
				result = tmpField.addItem(resolved, index, size, hotSpot, xPos, yPos);
			}
		}
		// return line index or -1 on failure
		interp.pushInt(result);
	}

	// remove a line from a text field
	private void removeTextLine(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// get field
		Handle handle = interp.popHandle();
		// get line index
		int index = interp.popInt();
		// update as text field instance
		if (handle instanceof TextField)
		{
			// the popped index is handed directly to removeItem on the field.
			TextField tmpField = (TextField)handle;
			// apply
			if (tmpField != null)
			{
				// remove line
				tmpField.removeItem(index);
			}
		}
	}

	// add a new text item to the engine
	private void addTextItem(ScriptInterpreter interp)
	{
		// check guard table
		if (keyA != GuardTable.values[18])
		{
			// handle guard condition
			return;
		}
		// get parent field
		Handle handle = interp.popHandle();
		// get first line
		int line = interp.popInt();
		// get size
		int size = interp.popInt();
		// get end flags
		int flags = interp.popInt();
		// get start frame
		int first = interp.popInt();
		// get wrap condition
		boolean wrap = interp.popBoolean();
		// result storage
		int result = -1;
		// update as text field instance
		if (handle instanceof TextField)
		{
			// the id pushed back is the index at append time. removeTextItem only clears that
			// index, so the ids of other items never change.
			TextField field = (TextField)handle;
			// register item
			if (field != null)
			{
				// add
				TextRef item = new TextRef(field, line, size, flags, first, wrap);
				// register
				textItems.addElement(item);
				// get instance id
				result = textItems.size()-1;
			}
		}
		// return instance id
		interp.pushInt(result);
	}

	// remove existing text item
	private void removeTextItem(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// get instance id
		int id = interp.popInt();
		// validate id
		if (id > -1 && id < textItems.size())
		{
			// get text ref
			TextRef itemRef = (TextRef)textItems.elementAt(id);
			// remove bindings
			if (itemRef != null)
			{
				// unbind from layer instances
				for (int i = 0; i < layers.size(); i++)
				{
					// get layer instance
					Layer layer = (Layer)layers.elementAt(i);
					// unbind
					if (layer != null)
					{
						// unbind text item
						layer.unbindTextRef(itemRef);
					}
				}
			}
			// clear its slot, so the ids of later items stay as they were given
			textItems.setElementAt(null, id);
		}
	}

	// get calculated width of text item in pixels
	private void getTextItemWidth(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// get instance id
		int id = interp.popInt();
		// get first line
		int line = interp.popInt();
		// result storage
		int result = 0;
		// validate id
		if (id > -1 && id < textItems.size())
		{
			// get text ref
			TextRef itemRef = (TextRef)textItems.elementAt(id);
			// check text ref
			if (itemRef != null)
			{
				// query parent field
				TextField parent = itemRef.owner;
				// verify parent field
				if (parent != null)
				{
					// query text line
					TextLine tmpLine = parent.lineAt(itemRef.base + line);
					// calc width
					if (tmpLine != null)
					{
						// width
						result = tmpLine.width;
					}
				}
			}
		}
		// return calculated width
		interp.pushInt(result);
	}

	// get calculated height of text item in pixels
	private void getTextItemHeight(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// get instance id
		int id = interp.popInt();
		// get first line
		int line = interp.popInt();
		// result storage
		int result = 0;
		// validate id
		if (id > -1 && id < textItems.size())
		{
			// get text ref
			TextRef itemRef = (TextRef)textItems.elementAt(id);
			// check text ref
			if (itemRef != null)
			{
				// query parent field
				TextField parent = itemRef.owner;
				// verify parent field
				if (parent != null)
				{
					// query text line
					TextLine tmpLine = parent.lineAt(itemRef.base + line);
					// calc height
					if (tmpLine != null)
					{
						// height
						result = tmpLine.height;
					}
				}
			}
		}
		// return calculated height
		interp.pushInt(result);
	}

	// create a new sprite instance
	private void addSprite(ScriptInterpreter interp)
	{
		// check guard table
		if (keyA != GuardTable.values[18])
		{
			// handle guard condition
			return;
		}
		// get layer handle
		Handle handle = interp.popHandle();
		// result storage
		int result = -1;
		// layer ref
		Layer layer = null;
		// validate layer handle
		if (handle != null)
		{
			// the slot is the first null entry in sprites, else the list size. With [A, null, C]
			// slot 1 is reused; with [A, B] the sprite is appended at 2. Other sprite ids never
			// move. If keyB does not match values[19], findFreeSpriteSlot yields 0 and slot 0 is
			// used.
			if (handle instanceof Layer)
			{
				// get layer instance
				layer = (Layer)handle;
				// validate layer and sprite collection
				if (layer != null && sprites != null)
				{
					// find next free slot
					result = findFreeSpriteSlot();
					// allocate a new sprite
					Sprite sprite = new Sprite(layer, result);
					// check sprite instance
					if (sprite != null)
					{
						// bind sprite to layer
						layer.bindSprite(sprite);
						// register instance
						if (result < sprites.size())
						{
							// replace
							sprites.setElementAt(sprite, result);
						}
						else
						{
							// append
							sprites.addElement(sprite);
						}
						// store sprite id on success
						result = sprite.id;
					}
				}
			}
		}
		// return sprite id
		interp.pushInt(result);
	}

	// remove a sprite instance
	private void removeSprite(ScriptInterpreter interp)
	{
		// check guard table
		if (keyA != GuardTable.values[18])
		{
			// handle guard condition
			return;
		}
		// get sprite id
		int id = interp.popInt();
		// validate id and sprite instance
		if (sprites != null && id >= 0 && id < sprites.size())
		{
			// get sprite
			Sprite sprite = (Sprite)sprites.elementAt(id);
			// verify sprite instance
			if (sprite != null)
			{
				// remove
				sprites.setElementAt(null, id);
				// unbind
				for (int i = 0; i < layers.size(); i++)
				{
					// get layer instance
					Layer layer = (Layer)layers.elementAt(i);
					// unbind
					if (layer != null)
					{
						// unbind sprite id
						layer.unbindSprite(id);
					}
				}
			}
		}
	}

	// attach text item to sprite instance
	private void attachSpriteItem(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// get sprite id
		int spriteId = interp.popInt();
		// get instance id
		int itemId = interp.popInt();
		// validate sprite id
		if (sprites != null && spriteId >= 0 && spriteId < sprites.size())
		{
			// get sprite
			Sprite sprite = (Sprite)sprites.elementAt(spriteId);
			// verify sprite instance
			if (sprite != null)
			{
				// validate item id
				if (textItems != null && itemId > -1 && itemId < textItems.size())
				{
					// get text ref
					TextRef itemRef = (TextRef)textItems.elementAt(itemId);
					// check text ref
					if (itemRef != null)
					{
						// attach
						sprite.attach(itemRef);
					}
				}
			}
		}
	}

	// detach text item from sprite instance
	private void detachSpriteItem(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// get sprite id
		int spriteId = interp.popInt();
		// get instance id
		int itemId = interp.popInt();
		// validate sprite id
		if (sprites != null && spriteId >= 0 && spriteId < sprites.size())
		{
			// get sprite
			Sprite sprite = (Sprite)sprites.elementAt(spriteId);
			// verify sprite instance
			if (sprite != null)
			{
				// validate item id
				if (itemId > -1 && itemId < textItems.size())
				{
					// get text ref
					TextRef itemRef = (TextRef)textItems.elementAt(itemId);
					// check text ref
					if (itemRef != null)
					{
						// detach
						sprite.detach(itemRef);
					}
				}
			}
		}
	}

	// reset sprite instance
	private void resetSprite(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// get sprite id
		int id = interp.popInt();
		// validate id and sprite instance
		if (sprites != null && id >= 0 && id < sprites.size())
		{
			// get sprite
			Sprite sprite = (Sprite)sprites.elementAt(id);
			// reset sprite
			if (sprite != null)
			{
				// reset
				sprite.reset();
			}
		}
	}

	// set sprite draw rect
	private void setSpriteRect(ScriptInterpreter interp)
	{
		// check guard table
		if (keyA != GuardTable.values[18])
		{
			// handle guard condition
			return;
		}
		// get sprite id
		int id = interp.popInt();
		// get x offset
		int tileX = interp.popInt();
		// get y offset
		int tileY = interp.popInt();
		// get width
		int width = interp.popInt();
		// get height
		int height = interp.popInt();
		// get wrap status
		boolean wrap = interp.popBoolean();
		// validate id and sprite instance
		if (sprites != null && id >= 0 && id < sprites.size())
		{
			// get sprite
			Sprite sprite = (Sprite)sprites.elementAt(id);
			// set sprite draw rect
			if (sprite != null)
			{
				// set rect
				sprite.setRect(tileX, tileY, width, height, wrap);
			}
		}
	}

	// set sprite draw position
	private void setSpritePosition(ScriptInterpreter interp)
	{
		// check guard table
		if (keyA != GuardTable.values[18])
		{
			// handle guard condition
			return;
		}
		// get sprite id
		int id = interp.popInt();
		// get x-offset
		int x = interp.popInt();
		// get y-offset
		int y = interp.popInt();
		// validate id and sprite instance
		if (sprites != null && id >= 0 && id < sprites.size())
		{
			// get sprite
			Sprite sprite = (Sprite)sprites.elementAt(id);
			// set sprite position
			if (sprite != null)
			{
				// update offset
				sprite.setPosition(x, y);
			}
		}
	}

	// update sprite instance
	private void updateSprite(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// get sprite id
		int id = interp.popInt();
		// validate id and sprite instance
		if (sprites != null && id >= 0 && id < sprites.size())
		{
			// get sprite
			Sprite sprite = (Sprite)sprites.elementAt(id);
			// update sprite
			if (sprite != null)
			{
				// update sprite frame
				sprite.update();
			}
		}
	}

	// set sprite scale and transform
	private void setSpriteScale(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// parse args
		int id = interp.popInt();
		// pop order is id, sx, sy, transform.
		int sx = interp.popInt();
		int sy = interp.popInt();
		int transform = interp.popInt();
		// validate id and sprite instance
		if (sprites != null && id >= 0 && id < sprites.size())
		{
			// get sprite
			Sprite sprite = (Sprite)sprites.elementAt(id);
			// update sprite scale and transform
			if (sprite != null)
			{
				// update scale
				sprite.setScale(sx, sy, transform);
			}
		}
	}

	// get sprite x-position
	private void getSpriteX(ScriptInterpreter interp)
	{
		// check guard table
		if (keyA != GuardTable.values[18])
		{
			// handle guard condition
			return;
		}
		// result storage
		int result = -1;
		// parse args
		int id = interp.popInt();
		// validate id and sprite instance
		if (sprites != null && id >= 0 && id < sprites.size())
		{
			// get sprite
			Sprite sprite = (Sprite)sprites.elementAt(id);
			// get x
			if (sprite != null)
			{
				// read x
				result = sprite.x;
			}
		}
		// return result
		interp.pushInt(result);
	}

	// get sprite y-position
	private void getSpriteY(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// result storage
		int result = -1;
		// parse args
		int id = interp.popInt();
		// validate id and sprite instance
		if (sprites != null && id >= 0 && id < sprites.size())
		{
			// get sprite
			Sprite sprite = (Sprite)sprites.elementAt(id);
			// get y
			if (sprite != null)
			{
				// read y
				result = sprite.y;
			}
		}
		// return result
		interp.pushInt(result);
	}

	// get sprite frame
	private void getSpriteFrame(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// result storage
		int result = -1;
		// parse args
		int id = interp.popInt();
		// validate id and sprite instance
		if (sprites != null && id >= 0 && id < sprites.size())
		{
			// get sprite
			Sprite sprite = (Sprite)sprites.elementAt(id);
			// get frame
			if (sprite != null)
			{
				// read frame
				result = sprite.frame;
			}
		}
		// return result
		interp.pushInt(result);
	}

	// set sprite visible
	private void setSpriteVisible(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// get sprite id
		int id = interp.popInt();
		// parse args
		boolean visible = interp.popBoolean();
		// validate id and sprite instance
		if (sprites != null && id >= 0 && id < sprites.size())
		{
			// get sprite
			Sprite sprite = (Sprite)sprites.elementAt(id);
			// verify sprite instance
			if (sprite != null)
			{
				// set visibility
				sprite.setVisible(visible);
			}
		}
	}

	// get sprite width in pixels
	private void getSpriteWidth(ScriptInterpreter interp)
	{
		// check guard table
		if (keyA != GuardTable.values[18])
		{
			// handle guard condition
			return;
		}
		// get sprite id
		int id = interp.popInt();
		// width
		int width = 0;
		// validate id and sprite instance
		if (sprites != null && id >= 0 && id < sprites.size())
		{
			// get sprite
			Sprite sprite = (Sprite)sprites.elementAt(id);
			// verify sprite instance
			if (sprite != null)
			{
				// get sprite line
				TextLine tmpLine = sprite.currentLine();
				// check line
				if (tmpLine != null)
				{
					// get width
					width = tmpLine.width;
				}
			}
		}
		// return width
		interp.pushInt(width);
	}

	// get sprite height in pixels
	private void getSpriteHeight(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// get sprite id
		int id = interp.popInt();
		// height
		int height = 0;
		// validate id and sprite instance
		if (sprites != null && id >= 0 && id < sprites.size())
		{
			// get sprite
			Sprite sprite = (Sprite)sprites.elementAt(id);
			// verify sprite instance
			if (sprite != null)
			{
				// get sprite line
				TextLine tmpLine = sprite.currentLine();
				// check line
				if (tmpLine != null)
				{
					// get height
					height = tmpLine.height;
				}
			}
		}
		// return height
		interp.pushInt(height);
	}

	// set the tick period
	private void setTickPeriod(ScriptInterpreter interp)
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return;
		}
		// get period from script
		int period = interp.popInt();
		// pass to sequencer
		sequencer.setPeriod(period);
	}

	// get next available sprite storage slot
	private int findFreeSpriteSlot()
	{
		// check guard table
		if (keyB != GuardTable.values[19])
		{
			// handle guard condition
			return 0;
		}
		// search sprite list
		if (sprites != null)
		{
			// iterate slots
			for (int i = 0; i < sprites.size(); i++)
			{
				// check slot
				if (sprites.elementAt(i) == null)
				{
					// found
					return i;
				}
			}
		}
		// return next
		return sprites.size();
	}

	// dispatch 2d library command
	public void dispatch(int code, int version, ScriptInterpreter interp)
	{
		// check guard table
		if (keyA != GuardTable.values[18])
		{
			// handle guard condition
			return;
		}
		// remember the first interpreter as script callback
		if (callback == null)
		{
			// only the first interpreter seen is kept. Later sprite events and url resolution keep
			// using it even when another interpreter issues the command.
			callback = interp;
		}
		// dispatch command
		switch (code)
		{
		// code 0 forwards a popped int to the sequencer and pushes nothing back.
		case 0:
			// set the tick period from script
			setTickPeriod(interp);
			// done
			break;
		case 1:
			// add new layer
			addLayer(interp);
			// done
			break;
		case 2:
			// get layer for update
			refreshLayer(interp);
			// done
			break;
		case 3:
			// remove requested layer
			removeLayer(interp);
			// done
			break;
		case 4:
			// move requested layer
			moveLayer(interp);
			// done
			break;
		case 5:
			// resize layer
			resizeLayer(interp);
			// done
			break;
		case 6:
			// add a new text field
			addTextField(interp);
			// done
			break;
		case 7:
			// remove the specified text field
			removeTextField(interp);
			// done
			break;
		case 8:
			// append text to field
			appendText(interp);
			// done
			break;
		case 9:
			// remove a line from the text field
			removeTextLine(interp);
			// done
			break;
		case 10:
			// add a new text item
			addTextItem(interp);
			// done
			break;
		// the ref is passed to unbindTextRef on every layer before its id is cleared; later item
		// ids keep their values.
		case 11:
			// remove existing text item
			removeTextItem(interp);
			// done
			break;
		case 12:
			// calculate text item width
			getTextItemWidth(interp);
			// done
			break;
		case 13:
			// calculate text item height
			getTextItemHeight(interp);
			// done
			break;
		case 14:
			// add a new sprite ref
			addSprite(interp);
			// done
			break;
		// a removed sprite leaves a null in its slot rather than shrinking the list. Every other
		// sprite id stays valid and the next add reuses the slot. Each layer is told to unbind
		// that id.
		case 15:
			// remove existing sprite
			removeSprite(interp);
			// done
			break;
		case 16:
			// attach text item to sprite
			attachSpriteItem(interp);
			// done
			break;
		case 17:
			// detach text item from sprite
			detachSpriteItem(interp);
			// done
			break;
		case 18:
			// reset existing sprite instance
			resetSprite(interp);
			// done
			break;
		case 19:
			// set sprite rect
			setSpriteRect(interp);
			// done
			break;
		case 20:
			// set sprite position
			setSpritePosition(interp);
			// done
			break;
		case 21:
			// update sprite instance
			updateSprite(interp);
			// done
			break;
		case 22:
			// update sprite scale
			setSpriteScale(interp);
			// done
			break;
		// for a missing or out-of-range sprite, codes 23 to 25 push -1 while 27 and 28 push 0, as
		// do 12 and 13 for text items.
		case 23:
			// get sprite x-position
			getSpriteX(interp);
			// done
			break;
		case 24:
			// get sprite y-position
			getSpriteY(interp);
			// done
			break;
		case 25:
			// get sprite frame
			getSpriteFrame(interp);
			// done
			break;
		case 26:
			// set sprite visible
			setSpriteVisible(interp);
			// done
			break;
		case 27:
			// get sprite width in pixels
			getSpriteWidth(interp);
			// done
			break;
		case 28:
			// get sprite height in pixels
			getSpriteHeight(interp);
			// done
			break;
		// unknown codes pop and push nothing, so any arguments the script pushed stay on the
		// stack.
		default:
			// undefined
			break;
		}
	}
}
