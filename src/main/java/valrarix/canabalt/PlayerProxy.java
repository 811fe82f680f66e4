package valrarix.canabalt;

public class PlayerProxy extends Player
{
	private static final float rate = 45;
	private static final float zone = 48;
	
	private boolean p1Slowed = false;
	private boolean p2Slowed = false;
	
	@Override
	public void update(float timeDeltaS)
	{
		Player p1 = CanabaltGlobal.players[0];
		Player p2 = CanabaltGlobal.players[1];
		
		if (1 == CanabaltGlobal.playersActive)
		{
			position.x = p1.position.x;
			set(p1);
		}
		else
		{
			p1Slowed = false;
			p2Slowed = false;

			// A runner counts as out when stopped or dead.
			boolean p1Dead = (p1.velocity.x <= 0 || p1.dead);
			boolean p2Dead = (p2.velocity.x <= 0 || p2.dead);
			if (p1Dead && p2Dead)
			{
				Player in_lead = CanabaltGlobal.playerInLead();
				position.x = in_lead.position.x;
				set(in_lead);
			}
			else
			{
				position.x = p1.position.x;
				// Follows the trailing living runner.
				if (p1Dead || (!p2Dead && p2.position.x < p1.position.x))
					position.x = p2.position.x;
				
				if (p1Dead)
					set(p2);
				else if (p2Dead)
					set(p1);
				else
				{
					if (p1.position.x < p2.position.x - zone || p2.position.x < p1.position.x - zone)
					{
						if (p1.position.x > p2.position.x + zone)
						{
							// The * 1 leaves speed unchanged, so at 60 fps this subtracts 0.75.
							p1.velocity.x = p1.velocity.x * 1 - rate * timeDeltaS;
							p1Slowed = true;
						}
						else if (p2.position.x > p1.position.x + zone)
						{
							p2.velocity.x = p2.velocity.x * 1 - rate * timeDeltaS;
							p2Slowed = true;
						}
					}
					
					position.y = (p1.position.y + p2.position.y) * 0.5f;
					velocity.y = (p1.velocity.y + p2.velocity.y) * 0.5f; 
					maxVelocity.y = (p1.maxVelocity.y + p2.maxVelocity.y) * 0.5f; 
					jumpLimit = (p1.jumpLimit + p2.jumpLimit) * 0.5f; 
				}
			}
		}
	}
	
	public void postPlayerUpdate()
	{
		if (1 != CanabaltGlobal.playersActive)
		{
			Player p1 = CanabaltGlobal.players[0];
			Player p2 = CanabaltGlobal.players[1];
			if (p1Slowed)
			{
				// Once the leader is within 48 of the other, its speed is matched to end the
				// slowdown.
				if (p1.position.x < p2.position.x + zone)
					p1.velocity.x = p2.velocity.x;
			}
			else if (p2Slowed)
			{
				if (p2.position.x < p1.position.x + zone)
					p2.velocity.x = p1.velocity.x;
			}
		}
	}
	
	private void set(Player player)
	{
		position.y = player.position.y;
		velocity.x = player.velocity.x;
		maxVelocity.x = player.maxVelocity.x;
		jumpLimit = player.jumpLimit;
	}
}
