package com.peltedor.lr.component.ingredient;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.ComponentEvent;
import com.peltedor.lr.player.stat.StatChangeDesc;
import com.peltedor.lr.player.stat.StatManager;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

/**
 * On pickup, applies each listed stat change to the local group. A tag id of 0 always applies; any
 * other tag id applies only when it equals the entity's tagId.
 */
@Transient 
public final class IGRewardComponent extends Component {
	
	@Serialize Array< StatChangeDesc > m_rewardStatsArray;

	@Override
	public void onComponentAdded(Component other) {
		IGRewardComponent rewardComponent = (IGRewardComponent) other;
		if (m_rewardStatsArray != null) {
			// The same array instance ends up in both components.
			rewardComponent.m_rewardStatsArray = m_rewardStatsArray;
		}
		
	}
	
	@Override
    public void onEvent( ComponentEvent evt )
{
	if(evt==null)return;
    if( evt instanceof IGPickableComponent.PickEvent && m_rewardStatsArray != null)
    {
        StatManager statManager = MainGame.instance.getStatManager();

        for(StatChangeDesc scd : m_rewardStatsArray) {
            if(scd.m_tagId == 0 || scd.m_tagId == entity.tagId){
                statManager.applyStatValue(StatManager.localGroupId, scd.m_statId, scd.m_statChangeValue);
            }
        }
    }
}
}
