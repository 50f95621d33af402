/*
 * Adds nothing to what it inherits from IGRelativeMovementComponent.
 */
package com.peltedor.lr.component.ingredient;

import org.nustaq.serialization.annotations.Transient;

@Transient
public final class IGWallStopMoveableComponent extends IGRelativeMovementComponent {
}
