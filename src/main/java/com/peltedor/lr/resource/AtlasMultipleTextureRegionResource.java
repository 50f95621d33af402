/*
 * Base class with no members of its own; AtlasAnimationResource extends it.
 */
package com.peltedor.lr.resource;

public abstract class AtlasMultipleTextureRegionResource extends Resource
{
}
