/**
 * Builds one UnitGroup per ObjectSpec of the current level entry and publishes itself through the
 * static instance field. reset sizes sprites from Stage.getContext(), creates each group from its
 * spec type, sets entryId, then runs refresh and initUnits. updateObjects runs finishAttacks on
 * each group, anyActive scans the units of every group, and onExit and dispose release the groups.
 */
public final class ObjectScene
extends Stage
{

	public static ObjectScene instance;

	public ObjectScene()
	{
		instance = this;
		loadBackground();
	}

	public final void dispose()
	{
		animation = null;
		onExit();
	}

	public final void reset()
	{
		super.reset();
		this.sprites = new UnitGroup[Stage.getContext().getObjectSpecCount()];
		for (int i = 0; i < this.sprites.length; i++)
		{
			byte objType = Stage.getContext().getObjectSpec(i).type;
			this.sprites[i] = createObject(objType);
			this.sprites[i].entryId = i;
			this.sprites[i].refresh();
			this.sprites[i].initUnits();
		}
	}

	public final void onExit()
	{
		if (this.sprites != null)
		{
			for (int i = 0; i < this.sprites.length; i++)
			{
				this.sprites[i] = null;
			}
			this.sprites = null;
		}
	}

	private static UnitGroup createObject(int objectType)
	{
		return new UnitGroup(objectType);
	}

	public final void updateObjects()
	{
		if (this.sprites == null)
			return;
		for (int i = 0; i < this.sprites.length; i++)
		{
			if (this.sprites[i] != null)
			{
				this.sprites[i].finishAttacks();
			}
		}
	}

	private void loadBackground()
	{
		this.animation = Match.instance.newSprite(43);
	}

	public final boolean anyActive()
	{
		if (this.sprites != null)
		{
			for (int i = 0; i < this.sprites.length; i++)
			{
				if (this.sprites[i] != null)
				{
					LevelItem[] units = this.sprites[i].units;
					if (units != null)
					{
						for (int k = 0; k < units.length; k++)
						{
							// Each unit is cast to Soldier, so a unit of any other type throws
							// ClassCastException. The first unit whose finished flag is set makes
							// the result true.
							Soldier s = (Soldier) units[k];
							if (s.finished)
								return true;
						}
					}
				}
			}
		}
		return false;
	}
}
