/*
 * Gives each entity in this sprite group its behaviour according to its numeric type code, keeping
 * per-entity numbers in twelve slots of the short array returned by getStats through the private
 * accessors. update runs once per entity for movement, tile collision, contact damage, triggers
 * and spawning; think picks a follow-up action or removes the entity; drawEntity paints health
 * bars, a countdown bar and a beam. All three first test GameScreen.screenState, and 0 selects a
 * reduced script. Positions are compared with entity 0 of GameScreen.gameWorld (the hero) or, when
 * gameWorld.grabbedIndex is set, with that entity in GameScreen.npcSprites. The hits* probes test
 * tile solidity at points of the collision box through isSolidAt.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Actor extends com.action.SpriteGroup
{
  /**
   * Source for every random choice in think and update. Tests of the form nextInt() % 2 == 0 see a
   * remainder of -1, 0 or 1 and take the first branch about half the time; randomBelow folds the
   * remainder to a non-negative value.
   */
  private Random random;
  
  /**
   * Slot 0 holds the X recorded when the entity settles after spawning. update treats 0 in both
   * slots 0 and 1 as "not yet initialised" and runs its setup while that holds. Patrolling and
   * bouncing types use it as the centre of their range.
   */
  public final short getOriginX(int id)
  {
    return this.getStats(id)[0];
  }
  
  /**
   * Every setter narrows with a (short) cast, so a value outside -32768..32767 wraps instead of
   * being clamped. The stored values are frame counts, pixel coordinates and table values that
   * stay far inside this range.
   */
  private void setOriginX(int id, int value)
  {
    this.getStats(id)[0] = (short)value;
  }
  
  public final short getOriginY(int id)
  {
    return this.getStats(id)[1];
  }
  
  /**
   * Slot 1 is the Y from that same settling point. Types 8, 406, 407 and 408 measure their
   * vertical range from it.
   */
  private void setOriginY(int id, int value)
  {
    this.getStats(id)[1] = (short)value;
  }
  
  /**
   * Slot 2 is a general per-type frame counter. Its meaning depends on the type: beam growth for
   * 501, a cooldown or attack timer for the 4xx types, support time for type 13, a flight delay
   * for 50 and 115, and the countdown for type 101.
   */
  private short getTimer(int id)
  {
    return this.getStats(id)[2];
  }
  
  public final void setTimer(int id, int value)
  {
    this.getStats(id)[2] = (short)value;
  }
  
  /**
   * Slot 3 is used mostly as a latch: 1 after a one-shot spawn or hit, 0 to re-arm it, and -1
   * while a contact attack is still touching the hero. Type 117 uses it as an upward speed, and
   * 307 uses it as a 100-frame cooldown.
   */
  private short getStep(int id)
  {
    return this.getStats(id)[3];
  }
  
  private void setStep(int id, int value)
  {
    this.getStats(id)[3] = (short)value;
  }
  
  /**
   * Slot 4 is the hit latch: update sets it to 1 on the first frame the hero's attack does damage
   * and clears it when a frame deals none, so one swing counts once. Type 117 uses it as a
   * lifetime, and 51 as an "already triggered" flag.
   */
  private short getCounter(int id)
  {
    return this.getStats(id)[4];
  }
  
  private void setCounter(int id, int value)
  {
    this.getStats(id)[4] = (short)value;
  }
  
  /**
   * Slot 5 is current health. It is loaded from column 2 of the level row when it reads 0, so a
   * fresh entity gets full health on its first update. Hero hits lower it, and the bar in
   * drawEntity shows it as a fraction of that column.
   */
  public final short getHealth(int id)
  {
    return this.getStats(id)[5];
  }
  
  public final void setHealth(int id, int value)
  {
    this.getStats(id)[5] = (short)value;
  }
  
  /**
   * Slot 6 counts frames spent in an attack state for 302, 306 and 307, so the attack spawn fires
   * when it equals 2. It is reset to 0 in other states. Type 115 uses it as a downward speed.
   */
  private short getAttackCount(int id)
  {
    return this.getStats(id)[6];
  }
  
  private void setAttackCount(int id, int value)
  {
    this.getStats(id)[6] = (short)value;
  }
  
  /**
   * Slot 7 is a row index for GameHelper.getShortCell. Column 2 of that row is read as maximum
   * health and column 3 as attack strength, and column 3 is passed as the label of spawned
   * projectiles.
   */
  public final short getLevel(int id)
  {
    return this.getStats(id)[7];
  }
  
  private void setLevel(int id, int value)
  {
    this.getStats(id)[7] = (short)value;
  }
  
  /**
   * Slot 8 shows the health bar while nonzero. A hit sets it to 1, drawEntity advances it each
   * draw and clears it after 30, so the bar lingers for about 30 frames after the last hit.
   */
  private short getBarTimer(int id)
  {
    return this.getStats(id)[8];
  }
  
  private void setBarTimer(int id, int value)
  {
    this.getStats(id)[8] = (short)value;
  }
  
  /**
   * Slot 9 is a removal countdown for types 301, 305 and 307 that are not grabbed. Once set
   * nonzero through setDelay, update advances it and removes the entity after it passes 60.
   */
  private short getDelay(int id)
  {
    return this.getStats(id)[9];
  }
  
  public final void setDelay(int id, int value)
  {
    this.getStats(id)[9] = (short)value;
  }
  
  /**
   * Slot 10 is a per-type phase or sequence counter. It cycles decisions for 500, 304 and 306,
   * counts toward drops for 303, wraps 0..500 for 307, and holds a direction or speed for 115, 117
   * and 408. It also extends the beam of 501.
   */
  public final short getStage(int id)
  {
    return this.getStats(id)[10];
  }
  
  public final void setStage(int id, int value)
  {
    this.getStats(id)[10] = (short)value;
  }
  
  /**
   * Slot 11 counts frames. For 303 think waits until it passes 100 before choosing again; for 500
   * it runs the defeat sequence once set to 1.
   */
  public final short getTicks(int id)
  {
    return this.getStats(id)[11];
  }
  
  public final void setTicks(int id, int value)
  {
    this.getStats(id)[11] = (short)value;
  }
  
  /**
   * hasLogic goes straight to SpriteGroup. The Random is seeded by the platform default, so
   * choices differ between runs.
   */
  public Actor(boolean hasLogic)
  {
    super(hasLogic);
    this.random = new Random();
  }
  
  /**
   * Paints overlays for one entity and advances the counters that drive them, so these overlays
   * progress once per draw call, not per update. In screenState 0 it only grows the beam of type
   * 501. Otherwise it draws the health bar of a type above 300 that was hit recently, or the
   * countdown bar of type 101.
   */
  public final void drawEntity(Graphics g, int id)
  {
    // Only type 501 draws anything in screenState 0, and the method returns afterwards, so no
    // health bars appear there.
    if(GameScreen.screenState == 0)
    {
      if(super.getType(id) == 501)
      {
        // The timer grows by one per draw, so the beam thickens by 1 px a frame. The two clamps
        // below reduce to min(timer, 24): timer 10 gives 10 px, timer 40 gives 24 px.
        setTimer(id, getTimer(id) + 1);
        short beamHeight = getTimer(id);
        if(getTimer(id) < 30 && getTimer(id) >= 24)
        {
          beamHeight = 24;
        }
        if(beamHeight > 24)
        {
          beamHeight = 24;
        }
        int outerColor = 4893944;
        int middleColor = 11073784;
        int innerColor = 16316144;
        // Nothing is drawn until the height reaches 5. The middle and inner bands are 2 and 4 px
        // thinner, so at 5 the inner band is already 1 px high.
        if(beamHeight >= 5)
        {
          // stage grows once per drawn frame and sets the beam length at 20 px per step, extending
          // leftward from the entity's X. With stage 3 and height 24 the outer band covers X-60..X
          // and Y-12..Y+12. These coordinates are not shifted by the camera, unlike the bars
          // below.
          setStage(id, getStage(id) + 1);
          g.setColor(outerColor);
          g.fillRect(super.getX(id) - getStage(id) * 20, super.getY(id) - beamHeight / 2, getStage(id) * 20, beamHeight);
          g.setColor(middleColor);
          g.fillRect(super.getX(id) - getStage(id) * 20, super.getY(id) - beamHeight / 2 + 1, getStage(id) * 20, beamHeight - 2);
          g.setColor(innerColor);
          g.fillRect(super.getX(id) - getStage(id) * 20, super.getY(id) - beamHeight / 2 + 2, getStage(id) * 20, beamHeight - 4);
        }
        // Once the timer passes 30, mainMenu.beamProgress climbs 32 per frame and is capped at
        // 255. From 0 it reads 32, 64, ... 224, and the eighth step gives 256, which is cut to
        // 255.
        if(getTimer(id) > 30)
        {
          if(GameScreen.mainMenu.beamProgress < 255)
          {
            GameScreen.mainMenu.beamProgress += 32;
          }
          if(GameScreen.mainMenu.beamProgress > 255)
          {
            GameScreen.mainMenu.beamProgress = 255;
          }
        }
      }
      return;
    }
    // A bar is drawn only for types above 300 and only while barTimer is nonzero, that is, in the
    // roughly 30 draws after a hit.
    if(super.getType(id) > 300 && getBarTimer(id) != 0)
    {
      int barX = super.getX(id) + super.getOffsetX(id);
      byte barWidth = super.getBoxW(id);
      // The bar sits 5 px above the top of the collision box and is as wide as the box.
      int barY = super.getY(id) + super.getOffsetY(id) - 5;
      // The fraction of health is kept in thousandths to stay in integers. With health 30 and a
      // level-row maximum of 120 this gives 250; on a 24 px bar the fill is then 250 × 24 / 1000 =
      // 6 px.
      int healthPermille = getHealth(id) * 1000 / GameHelper.getShortCell(getLevel(id), 2);
      int frameColor = 16777215;
      int fillColor = 16711680;
      g.setColor(frameColor);
      // World positions become screen positions by subtracting the camera offset from
      // BackgroundRenderer.
      g.drawRect(barX - com.action.BackgroundRenderer.cameraX(), barY - com.action.BackgroundRenderer.cameraY(), barWidth, 4);
      g.setColor(fillColor);
      int fillWidth;
      // Health can drop below zero in the same frame it dies, which would give a negative width,
      // so the fill is clamped to 0.
      if((fillWidth = healthPermille * barWidth / 1000) < 0)
      {
        fillWidth = 0;
      }
      g.fillRect(barX - com.action.BackgroundRenderer.cameraX(), barY + 1 - com.action.BackgroundRenderer.cameraY(), fillWidth, 2);
      // barTimer advances only while the bar is drawn. After it passes 30 it returns to 0 and the
      // bar disappears until the next hit sets it to 1 again.
      setBarTimer(id, getBarTimer(id) + 1);
      if(getBarTimer(id) > 30)
      {
        setBarTimer(id, 0);
        return;
      }
    }
    else if(super.getType(id) == 101)
    {
      // Type 101 carries the index of the entity it follows as its label (see the stun spawn in
      // update). parseInt throws NumberFormatException if the label is not numeric.
      Integer.parseInt(super.getLabel(id));
      // The frame spans 26 px either side of the entity's X, 10 px above its box, in screen
      // coordinates.
      int barX = super.getX(id) - 26 - com.action.BackgroundRenderer.cameraX();
      int barY = super.getY(id) + super.getOffsetY(id) - 10 - com.action.BackgroundRenderer.cameraY();
      // The bar is hidden while gameWorld.puzzleActive is set.
      if(!GameScreen.gameWorld.puzzleActive)
      {
        g.setColor(255, 255, 255);
        g.drawRect(barX, barY - 4, 52, 5);
        // The fill shrinks by 1 px per timer tick, from 51 px at timer 0 to 1 px at 50, and is not
        // drawn after that. update advances this timer while the followed entity stays stunned.
        if(50 - getTimer(id) > 0)
        {
          g.setColor(16093963);
          g.fillRect(barX + 1, barY - 3, 51 - getTimer(id), 4);
        }
      }
    }
  }
  
  /**
   * Chooses what an entity does next, or removes it, by type code and current state. Type 500
   * cycles between movement and attacks, and types 303, 304, 306 and 307 apply their own decision
   * rules. Several short-lived types are removed, and types 403 and 407 finish their defeat here.
   * Nothing happens while screenState is 0.
   */
  public final void think(int id)
  {
    if(GameScreen.screenState == 0)
    {
      return;
    }
    if(super.getType(id) == 501)
    {
      // Type 501 entities in states 0–3 are removed here. States 4 and above are kept, and update
      // moves them and applies their damage.
      if(super.getState(id) < 4)
      {
        super.remove(id, true);
        return;
      }
    }
    else if(super.getType(id) == 500)
    {
      // Type 500 decides only in states 1, 6 and 12; in other states think leaves it alone.
      if(super.getState(id) == 1 || super.getState(id) == 6 || super.getState(id) == 12)
      {
        // It turns toward the hero's X first: setFacing(false) when it is left of the hero, true
        // when right of it. Everywhere in this class true means facing left.
        if(super.getX(id) < GameScreen.gameWorld.getX(0))
        {
          super.setFacing(id, false);
        }
        else
        {
          super.setFacing(id, true);
        }
        // Self and target are measured by collision box: left edge, top edge and height. The feet
        // of each are top plus height.
        int selfX = super.getX(id) + super.getOffsetX(id);
        int selfY = super.getY(id) + super.getOffsetY(id);
        byte selfH = super.getBoxH(id);
        int targetX = GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getOffsetX(0);
        int targetY = GameScreen.gameWorld.getY(0) + GameScreen.gameWorld.getOffsetY(0);
        byte targetH = GameScreen.gameWorld.getBoxH(0);
        // While an entity is grabbed, its box replaces the hero's as the target.
        if(GameScreen.gameWorld.grabbedIndex != -1)
        {
          targetX = GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getOffsetX(GameScreen.gameWorld.grabbedIndex);
          targetY = GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getOffsetY(GameScreen.gameWorld.grabbedIndex);
          targetH = GameScreen.npcSprites.getBoxH(GameScreen.gameWorld.grabbedIndex);
        }
        // Above one third of maximum health (column 2 of the level row) it lines up vertically and
        // attacks; at or below that it uses actions 13–15. With a maximum of 300 the switch
        // happens once health falls to 100.
        if(getHealth(id) > GameHelper.getShortCell(getLevel(id), 2) / 3)
        {
          // stage counts decisions: it is raised by one at the end of every call and reset to 0
          // when an attack is queued. The first attack comes when stage reads 3. The reset is
          // followed by the increment, so stage restarts at 1 and each later attack comes after
          // two plain moves.
          if(getStage(id) > 2)
          {
            // On an attack decision it first corrects height: feet more than 10 px below the
            // target's feet give action 0, more than 40 px above give action 2. In either case, or
            // when close enough, the queued action is 4 or 10 at random.
            if(selfY + selfH > targetY + targetH + 10)
            {
              super.setAction(id, 0, 0);
              if(random.nextInt() % 2 == 0)
              {
                super.setNextAction(id, (byte)4);
              }
              else
              {
                super.setNextAction(id, (byte)10);
              }
            }
            else if(selfY + selfH < targetY + targetH - 40)
            {
              super.setAction(id, 2, 0);
              if(random.nextInt() % 2 == 0)
              {
                super.setNextAction(id, (byte)4);
              }
              else
              {
                super.setNextAction(id, (byte)10);
              }
            }
            else if(random.nextInt() % 2 == 0)
            {
              super.setNextAction(id, (byte)4);
            }
            else
            {
              super.setNextAction(id, (byte)10);
            }
            setStage(id, 0);
          }
          else if(selfY + selfH < targetY + targetH - 20)
          {
            super.setAction(id, 2, 0);
          }
          else if(selfY + selfH > targetY + targetH + 20)
          {
            super.setAction(id, 0, 0);
          }
          else
          {
            super.setAction(id, 3, 0);
          }
        }
        else if(getStage(id) > 2)
        {
          // In the weak phase the attack depends on horizontal distance: action 14 when the
          // target's box left edge is within 40 px of its own, 15 otherwise.
          if(selfX - 40 < targetX && selfX + 40 > targetX)
          {
            super.setAction(id, 14, 0);
          }
          else
          {
            super.setAction(id, 15, 0);
          }
          setStage(id, 0);
        }
        else if(selfX < targetX)
        {
          // The other weak-phase moves all use action 13. A blocked corner on the side away from
          // the target flips its facing: when it is left of the target with the top-left corner
          // blocked, it turns right.
          if(hitsLeftTop(id))
          {
            super.setFacing(id, false);
            super.setAction(id, 13, 0);
          }
          else
          {
            super.setAction(id, 13, 0);
          }
        }
        else if(hitsRightTop(id))
        {
          super.setAction(id, 13, 0);
          super.setFacing(id, true);
        }
        else
        {
          super.setAction(id, 13, 0);
        }
        setStage(id, getStage(id) + 1);
        return;
      }
    }
    else if(super.getType(id) != 100 && super.getType(id) != 112 && super.getType(id) != 102 && super.getType(id) != 103 && super.getType(id) != 104 && super.getType(id) != 105 && (super.getType(id) != 420 && super.getType(id) != 424 && super.getType(id) != 423 && super.getType(id) != 6 && super.getType(id) != 11 && super.getType(id) != 9 && super.getType(id) != 10 && super.getType(id) != 55 && super.getType(id) != 428 && super.getType(id) != 425 && super.getType(id) != 22 || super.getState(id) != 1) && super.getType(id) != 421 && super.getType(id) != 106 && super.getType(id) != 426 && super.getType(id) != 429)
    {
      // This branch is entered by every type not removed below. Types 100, 102–106, 112, 421, 426
      // and 429 always go to the removal branch, and 6, 9, 10, 11, 22, 55, 420, 423, 424, 425 and
      // 428 go there only in state 1.
      if(super.getType(id) == 113)
      {
        // Type 113 is removed once it reaches state 1; update puts it there when it hits the hero
        // or lands.
        if(super.getState(id) == 1)
        {
          super.remove(id, true);
          return;
        }
      }
      else if(super.getType(id) == 303)
      {
        if(super.getState(id) == 1)
        {
          // Type 303 waits in state 1 until ticks passes 100 (about 100 updates), then chooses
          // once and resets ticks. If its feet minus 40 are above the hero's Y and the hero's X is
          // within 60 px, it uses action 2. Otherwise it uses action 3 with stage 1, which starts
          // the drop sequence counted in update.
          if(getTicks(id) > 100)
          {
            if(super.getY(id) + super.getOffsetY(id) + super.getBoxH(id) - 40 < GameScreen.gameWorld.getY(0) && super.getX(id) - 60 < GameScreen.gameWorld.getX(0) && super.getX(id) + 60 > GameScreen.gameWorld.getX(0))
            {
              super.setAction(id, 2, 0);
            }
            else
            {
              super.setAction(id, 3, 0);
              setStage(id, 1);
            }
            if(super.getX(id) < GameScreen.gameWorld.getX(0))
            {
              super.setFacing(id, false);
            }
            else
            {
              super.setFacing(id, true);
            }
            setTicks(id, 0);
            return;
          }
          // Before the wait is over it faces the hero and stays in action 0.
          if(super.getX(id) < GameScreen.gameWorld.getX(0))
          {
            super.setFacing(id, false);
          }
          else
          {
            super.setFacing(id, true);
          }
          super.setAction(id, 0, 0);
          return;
        }
      }
      else if(super.getType(id) == 304)
      {
        if(super.getState(id) == 1)
        {
          // Type 304 faces the hero and alternates using stage. When stage is 0 it takes action 0
          // and arms stage 1. When stage is 1 it attacks with action 2 if the hero is within 60 px
          // horizontally, otherwise action 4, and clears stage. Every second call is therefore an
          // attack.
          if(super.getX(id) < GameScreen.gameWorld.getX(0))
          {
            super.setFacing(id, false);
          }
          else
          {
            super.setFacing(id, true);
          }
          if(getStage(id) == 1)
          {
            if(super.getX(id) - 60 < GameScreen.gameWorld.getX(0) && super.getX(id) + 60 > GameScreen.gameWorld.getX(0))
            {
              super.setAction(id, 2, 0);
            }
            else
            {
              super.setAction(id, 4, 0);
            }
            setStage(id, 0);
            return;
          }
          super.setAction(id, 0, 0);
          setStage(id, 1);
          return;
        }
      }
      else if(super.getType(id) == 306)
      {
        if(super.getState(id) == 1 || super.getState(id) == 0)
        {
          // Type 306 in state 0 or 1 faces the hero and steps stage through 0, 1, 2. The third
          // call (stage 2) picks an attack and resets; the others reposition toward the hero's Y.
          if(super.getX(id) < GameScreen.gameWorld.getX(0))
          {
            super.setFacing(id, false);
          }
          else
          {
            super.setFacing(id, true);
          }
          int playerY = GameScreen.gameWorld.getY(0);
          int selfY = super.getY(id);
          if(getStage(id) == 2)
          {
            // Attack choice, with selfY and playerY as sprite Y: within 30 px of the hero
            // vertically gives action 5. If it is not within 30 px but selfY - 20 < playerY, it is
            // at least 30 px above and takes action 3 from frame 4, followed by 6. Otherwise it is
            // at least 30 px below and takes action 6. Example: selfY 100, playerY 140 gives
            // action 3.
            if(selfY + 30 > playerY && selfY - 30 < playerY)
            {
              super.setAction(id, 5, 0);
            }
            else if(selfY - 20 < playerY)
            {
              super.setAction(id, 3, 4);
              super.setNextAction(id, (byte)6);
            }
            else
            {
              super.setAction(id, 6, 0);
            }
            setStage(id, 0);
            return;
          }
          // Repositioning, for example with playerY 200: selfY below 150 gives action 4; 150–179
          // gives action 4 or 2 at random; above 220 gives action 3; 180–220 gives action 2 or 3
          // at random.
          if(selfY < playerY - 50)
          {
            super.setAction(id, 4, 0);
          }
          else if(selfY < playerY - 20)
          {
            if(random.nextInt() % 2 == 0)
            {
              super.setAction(id, 4, 0);
            }
            else
            {
              super.setAction(id, 2, 0);
            }
          }
          else if(selfY > playerY + 20)
          {
            super.setAction(id, 3, 0);
          }
          else if(random.nextInt() % 2 == 0)
          {
            super.setAction(id, 2, 0);
          }
          else
          {
            super.setAction(id, 3, 0);
          }
          setStage(id, getStage(id) + 1);
          return;
        }
      }
      else
      {
        if(super.getType(id) == 408)
        {
          return;
        }
        // The types listed, when in state 1, take the else branch further down (idle reset). Every
        // other type and state continues with the specific cases here.
        if(super.getType(id) != 401 && super.getType(id) != 402 && super.getType(id) != 403 && super.getType(id) != 404 && super.getType(id) != 405 && super.getType(id) != 411 && super.getType(id) != 406 && super.getType(id) != 301 && super.getType(id) != 305 || super.getState(id) != 1)
        {
          // Type 406 leaving state 2 goes to action 3 and turns around; update applies the same
          // rule when its dive hits the hero or passes below the hero's feet.
          if(super.getType(id) == 406 && super.getState(id) == 2)
          {
            super.setAction(id, 3, 0);
            super.setFacing(id, !super.isFacingLeft(id));
            return;
          }
          // Type 403 ends in state 3, which update sets once its health drops to 20 or less. It is
          // replaced by a type 106 entity whose label is its attack value, and update makes that
          // entity damage the hero by that amount on contact.
          if(super.getType(id) == 403 && super.getState(id) == 3)
          {
            super.remove(id, true);
            GameScreen.effectSprites.spawn(super.getX(id), super.getY(id), (short)106, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
            return;
          }
          if(super.getType(id) == 407)
          {
            if(super.getState(id) == 3)
            {
              // In state 3, type 407 picks action 0, 1 or 2 with equal odds; action 2 also faces a
              // random way.
              switch(Math.abs(random.nextInt()) % 3)
              {
              case 0:
                super.setAction(id, 0, 0);
                break;
              case 1:
                super.setAction(id, 1, 0);
                break;
              case 2:
                super.setAction(id, 2, 0);
                if(random.nextInt() % 2 == 0)
                {
                  super.setFacing(id, true);
                  break;
                }
                super.setFacing(id, false);
                break;
              default:
                break;
              }
              return;
            }
            if(super.getState(id) == 5)
            {
              // record the defeated enemy in the first free slot
              for(int slot = 0; slot < GameScreen.gameWorld.defeatedEnemies.length; slot++)
              {
                if(GameScreen.gameWorld.defeatedEnemies[slot][0] == -1)
                {
                  GameScreen.gameWorld.defeatedEnemies[slot][0] = super.getType(id);
                  GameScreen.gameWorld.defeatedEnemies[slot][1] = (short)super.getZid(id);
                  GameScreen.gameWorld.defeatedEnemies[slot][2] = getOriginX(id);
                  GameScreen.gameWorld.defeatedEnemies[slot][3] = getOriginY(id);
                  GameScreen.gameWorld.defeatedEnemies[slot][4] = 0;
                  if(super.getListId() == 0)
                  {
                    GameScreen.gameWorld.defeatedEnemies[slot][5] = 0;
                  }
                  else
                  {
                    GameScreen.gameWorld.defeatedEnemies[slot][5] = 1;
                  }
                  break;
                }
              }
              super.remove(id, true);
              return;
            }
          }
          else if(super.getType(id) == 307)
          {
            // Type 307 picks while stage, the 0..500 counter kept in update, is below 200: in
            // state 1 action 2 or 17, in state 21 action 17 or 18. From 200 on it always takes
            // action 2 or 18. chosen ensures facing is randomised only when one of these two
            // states matched.
            int chosen = 0;
            if(super.getState(id) == 1)
            {
              if(getStage(id) < 200)
              {
                if(randomBelow(2) == 0)
                {
                  super.setAction(id, 2, 0);
                }
                else
                {
                  super.setAction(id, 17, 0);
                }
              }
              else
              {
                super.setAction(id, 2, 0);
              }
              chosen = 1;
            }
            else if(super.getState(id) == 21)
            {
              if(getStage(id) < 200)
              {
                switch(randomBelow(2))
                {
                case 0:
                  super.setAction(id, 17, 0);
                  break;
                case 1:
                  super.setAction(id, 18, 0);
                  break;
                default:
                  break;
                }
              }
              else
              {
                super.setAction(id, 18, 0);
              }
              chosen = 1;
            }
            if(chosen == 1)
            {
              if(random.nextInt() % 2 == 0)
              {
                super.setFacing(id, true);
                return;
              }
              super.setFacing(id, false);
              return;
            }
          }
          else if(super.getType(id) == 306)
          {
            int chosen = 0;
            if(getTicks(id) == 0)
            {
              if(super.getState(id) == 0)
              {
                if(randomBelow(2) == 0)
                {
                  if(!hitsLeftBottom(id) && !hitsRightBottom(id))
                  {
                    super.setAction(id, 2, 0);
                  }
                  else
                  {
                    super.setAction(id, 3, 0);
                  }
                }
                else
                {
                  super.setAction(id, 3, 0);
                }
                chosen = 1;
              }
              else if(super.getState(id) == 1)
              {
                if(getStage(id) < 200)
                {
                  switch(randomBelow(2))
                  {
                  case 0:
                    if(!hitsLeftBottom(id) && !hitsRightBottom(id))
                    {
                      super.setAction(id, 2, 0);
                      break;
                    }
                    super.setAction(id, 3, 0);
                    break;
                  case 1:
                    super.setAction(id, 3, 0);
                    break;
                  default:
                    break;
                  }
                }
                else
                {
                  super.setAction(id, 4, 0);
                }
                chosen = 1;
              }
              if(chosen == 1)
              {
                if(random.nextInt() % 2 == 0)
                {
                  super.setFacing(id, true);
                  return;
                }
                super.setFacing(id, false);
              }
            }
          }
        }
        else
        {
          // Listed types in state 1 with ticks and delay both 0 restart action 0, clear their
          // timer and face a random way.
          if(getTicks(id) == 0 && getDelay(id) == 0)
          {
            super.setAction(id, 0, 0);
            setTimer(id, 0);
            if(random.nextInt() % 2 == 0)
            {
              super.setFacing(id, true);
              return;
            }
            super.setFacing(id, false);
            return;
          }
          if(super.getType(id) == 303 || super.getType(id) == 302 || super.getType(id) == 304)
          {
            if(super.getState(id) != 1)
            {
              super.setAction(id, 1, 0);
              return;
            }
            super.setNextAction(id, (byte)1);
            return;
          }
        }
      }
    }
    else
    {
      // Removal path for the types in the condition above. After removal, types 6, 9 and 55 drop a
      // type 50 entity into effectSprites with a label of 1 to 10 when randomBelow(100) returns
      // 51–99, which is 49 times in 100.
      super.remove(id, true);
      if((super.getType(id) == 6 || super.getType(id) == 9 || super.getType(id) == 55) && randomBelow(100) > 50)
      {
        GameScreen.effectSprites.spawn(super.getX(id), super.getY(id), (short)50, (byte)0, (byte)0, false, String.valueOf(randomBelow(10) + 1), (byte)1, (byte)0, (byte)0);
        return;
      }
    }
  }
  
  /**
   * Runs one frame of behaviour for one entity. In screenState 0 it runs a short script for types
   * 500, 114 and those above 300, then commits. Otherwise it sets up stats on first sight and
   * dispatches on the type code to movement, contact, trigger and spawn logic. For types above 300
   * it then applies hero damage, its own contact attack and tile collision before commit. Several
   * branches return early, some of them before commit is called.
   */
  public final void update(int id)
  {
    if(GameScreen.screenState == 0)
    {
      // Type 501 does nothing in this branch apart from the commit; drawEntity animates its beam.
      if(super.getType(id) != 501)
      {
        if(super.getType(id) == 500)
        {
          // Type 500 moves 3 px left per frame in state 3; in any other state except 1 it is
          // forced into action 1.
          if(super.getState(id) == 3)
          {
            super.setPosition(id, super.getX(id) - 3, super.getY(id));
          }
          else if(super.getState(id) != 1)
          {
            super.setAction(id, 1, 0);
          }
        }
        else if(super.getType(id) > 300)
        {
          // First frame for a type above 300: it starts action 21 (type 307) or 1 and records its
          // position as origin, which also marks it as initialised.
          if(getOriginX(id) == 0 && getOriginY(id) == 0)
          {
            if(super.getType(id) == 307)
            {
              super.setAction(id, 21, 0);
            }
            else if(super.getType(id) == 500)
            {
              super.setAction(id, 0, 0);
            }
            else
            {
              super.setAction(id, 1, 0);
            }
            setOriginX(id, super.getX(id));
            setOriginY(id, super.getY(id));
          }
          else
          {
            // Afterwards it re-queues its current idle or moving state as the next action, so the
            // animation keeps looping.
            if(super.getState(id) == 21 || super.getState(id) == 1 || super.getState(id) == 0 || (super.getType(id) == 307 || super.getType(id) == 500) && super.getState(id) == 3)
            {
              super.setNextAction(id, (byte)super.getState(id));
            }
            // In state 0 or 3 and facing left, it is shifted so that its leftward movement is at
            // least 6 px per frame. With speedX -2 it moves a further -4; at -6 or faster nothing
            // is added. Types 401 and 500 are excluded.
            if(super.getType(id) != 500 && super.getType(id) != 401 && super.isFacingLeft(id) && (super.getState(id) == 0 || super.getState(id) == 3) && super.getSpeedX(id) > -6)
            {
              super.setPosition(id, super.getX(id) + (-6 - super.getSpeedX(id)), super.getY(id));
            }
          }
        }
        else if(super.getType(id) == 114)
        {
          // Type 114 fades out by timer: it is removed at frame 5 in states 0–1 and at frame 10 in
          // state 2. In state 3 it drifts 6 px left per frame instead.
          setTimer(id, getTimer(id) + 1);
          if(super.getState(id) < 2 && getTimer(id) == 5)
          {
            super.remove(id, true);
          }
          else if(super.getState(id) == 2 && getTimer(id) == 10)
          {
            super.remove(id, true);
          }
          else if(super.getState(id) == 3)
          {
            super.setPosition(id, super.getX(id) - 6, super.getY(id));
          }
        }
      }
      super.commit(id);
      return;
    }
    // Hidden entities skip the whole update, including commit.
    if(super.isHidden(id))
    {
      return;
    }
    // Origin 0,0 means first sight. Nothing in the shown code resets origin to 0, so this setup
    // normally runs until origin is recorded.
    if(getOriginX(id) == 0 && getOriginY(id) == 0)
    {
      // Types 301–419 and 500 load their stats here, then fall into place before they start
      // acting.
      if(super.getType(id) > 300 && super.getType(id) < 420 || super.getType(id) == 500)
      {
        // Type 301 in state 9, 305 in state 5 and 307 in state 8 begin as the grabbed entity.
        // gameWorld.grabbedIndex is pointed at them and their stats are loaded at once; 305 and
        // 307 also record their origin without falling.
        if(super.getType(id) > 300 && super.getType(id) < 400 && (super.getType(id) == 301 && super.getState(id) == 9 || super.getType(id) == 305 && super.getState(id) == 5 || super.getType(id) == 307 && super.getState(id) == 8))
        {
          GameScreen.gameWorld.grabbedIndex = (short)id;
          if(super.getType(id) == 305 || super.getType(id) == 307)
          {
            setOriginX(id, super.getX(id));
            setOriginY(id, super.getY(id));
          }
          // The level row is the index GameHelper.findRowIndex returns for this type, plus zid.
          // Column 3 of the row goes into the attack-count slot and column 2 becomes full health.
          setLevel(id, GameHelper.findRowIndex(0, super.getType(id), 0) + super.getZid(id));
          setAttackCount(id, GameHelper.getShortCell(getLevel(id), 3));
          setHealth(id, GameHelper.getShortCell(getLevel(id), 2));
        }
        // These types record their origin at once, so from the next frame they skip this setup
        // even while they still fall. Type 402 does so only with dir above 0.
        if(super.getType(id) == 402 && super.getDir(id) > 0 || super.getType(id) == 409 || super.getType(id) == 405 || super.getType(id) == 408 || super.getType(id) == 407 || super.getType(id) == 406 || super.getType(id) == 411 || super.getType(id) >= 420 && super.getType(id) < 500)
        {
          setOriginX(id, super.getX(id));
          setOriginY(id, super.getY(id));
        }
        // A health of 0 means the stats were never loaded, so they are read from the table here.
        if(getHealth(id) == 0)
        {
          setLevel(id, GameHelper.findRowIndex(0, super.getType(id), 0) + super.getZid(id));
          setAttackCount(id, GameHelper.getShortCell(getLevel(id), 3));
          setHealth(id, GameHelper.getShortCell(getLevel(id), 2));
        }
        // While neither bottom corner stands on something solid, the entity drops 2 px and the
        // frame ends without commit. Origin is recorded only on landing, so this repeats every
        // frame until it lands.
        if(!hitsLeftBottom(id) && !hitsRightBottom(id))
        {
          super.setPosition(id, super.getX(id), super.getY(id) + 2);
          return;
        }
        // On landing the resting point becomes the origin that patrol and bounce ranges are
        // measured from, and it faces a random way.
        setOriginX(id, super.getX(id));
        setOriginY(id, super.getY(id));
        if(random.nextInt() % 2 == 0)
        {
          super.setFacing(id, true);
        }
        else
        {
          super.setFacing(id, false);
        }
      }
      else
      {
        // Types outside 301–419 and 500 use their spawn point as origin straight away.
        setOriginX(id, super.getX(id));
        setOriginY(id, super.getY(id));
        // Type 12 with dir 0 gets a random stage of 0 or 1 and a random level of 0..19 or 0..59
        // respectively.
        if(super.getType(id) == 12 && super.getDir(id) == 0)
        {
          if(random.nextInt() % 2 == 0)
          {
            setStage(id, 0);
            setLevel(id, Math.abs(random.nextInt()) % 20);
          }
          else
          {
            setStage(id, 1);
            setLevel(id, Math.abs(random.nextInt()) % 60);
          }
        }
      }
    }
    // Shared geometry for the trigger checks: its own box in world pixels, the target's X (sprite
    // X, not box edge) and the target's feet (bottom of its box). A grabbed entity takes the
    // hero's place.
    int selfX = super.getX(id) + super.getOffsetX(id);
    int selfY = super.getY(id) + super.getOffsetY(id);
    int playerX = GameScreen.gameWorld.getX(0);
    int playerFeet = GameScreen.gameWorld.getY(0) + GameScreen.gameWorld.getOffsetY(0) + GameScreen.gameWorld.getBoxH(0);
    byte selfW = super.getBoxW(id);
    byte selfH = super.getBoxH(id);
    if(GameScreen.gameWorld.grabbedIndex != -1)
    {
      playerX = GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex);
      playerFeet = GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getOffsetY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getBoxH(GameScreen.gameWorld.grabbedIndex);
    }
    if(super.getType(id) == 118)
    {
      // Type 118 fires once the hero's X passes its own. It queues the script "teacher" followed
      // by gameWorld.teacherStep (step 3 gives "teacher3") and removes itself.
      if(super.getX(id) < GameScreen.gameWorld.getX(0))
      {
        GameScreen.mission.script.addScriptByName("teacher" + GameScreen.gameWorld.teacherStep);
        super.remove(id, true);
      }
    }
    else if(super.getType(id) != 110 && super.getType(id) != 111)
    {
      if(super.getType(id) == 51)
      {
        // Type 51 is a door-like trigger. It fires on overlap only while counter is 0 and no load
        // is pending, then sets counter to 1. Counter returns to 0 only after the hero leaves, so
        // standing inside fires once.
        super.setFacing(id, false);
        if(GameHelper.isOverlapping(this, id) && getCounter(id) == 0 && !GameScreen.loading)
        {
          boolean playerFacingLeft = GameScreen.gameWorld.isFacingLeft(0);
          if(GameScreen.gameWorld.grabbedIndex != -1)
          {
            playerFacingLeft = GameScreen.npcSprites.isFacingLeft(GameScreen.gameWorld.grabbedIndex);
          }
          // zid 0 requires the hero (or grabbed entity) to face left and zid 1 to face right. Any
          // other zid never fires, though the counter still latches.
          if(super.getZid(id) == 0 && playerFacingLeft || super.getZid(id) == 1 && !playerFacingLeft)
          {
            // With musicVariant "jx" it queues the script "teacher10". Otherwise it opens shop 6
            // when duanDaiOpen is 1, hasFeature is 0 and the variant is "lv1"; in every other case
            // it sets the variant to "gmenu" and raises GameScreen.loading.
            if(!GameHelper.musicVariant.equals("jx"))
            {
              if(GameHelper.duanDaiOpen == 1 && GameScreen.gameWorld.hasFeature == 0 && GameHelper.musicVariant.equals("lv1"))
              {
                GameScreen.gameWorld.openShop(6);
              }
              else
              {
                GameHelper.musicVariant = "gmenu";
                GameScreen.loading = true;
              }
            }
            else
            {
              GameScreen.mission.script.addScriptByName("teacher10");
            }
          }
          setCounter(id, 1);
        }
        else if(!GameHelper.isOverlapping(this, id))
        {
          setCounter(id, 0);
        }
        super.commit(id);
        return;
      }
      if(super.getType(id) == 6)
      {
        // Type 6 in state 0 switches to action 1 on the first frame the hero's attack does damage;
        // the think branch removes it once it is in state 1.
        if(super.getState(id) == 0 && GameHelper.heroHitDamage(this, id) > 0)
        {
          super.setAction(id, 1, 0);
        }
      }
      else
      {
        if(super.getType(id) == 5)
        {
          // Type 5 is a riding platform. Contact counts only while the hero is not rising (speedY
          // >= 0) and the hero's feet are above the platform's box top plus 10 px. A hero touching
          // it from below or from the side is not placed on top.
          if(GameHelper.isOverlapping(this, id) && GameScreen.gameWorld.getSpeedY(0) >= 0)
          {
            if(GameScreen.gameWorld.getY(0) + GameScreen.gameWorld.getOffsetY(0) + GameScreen.gameWorld.getBoxH(0) < super.getY(id) + super.getOffsetY(id) + 10)
            {
              // The platform starts action 0 only on the frame the hero lands, when
              // gameWorld.platform is still -1.
              if(GameScreen.gameWorld.platform == -1)
              {
                super.setAction(id, 0, 0);
              }
              if(GameScreen.gameWorld.getSpeedY(0) > 0)
              {
                GameScreen.gameWorld.setAction(0, GameScreen.gameWorld.stateStand, 0);
              }
              if(GameScreen.gameWorld.getSpeedY(0) >= 0)
              {
                // The hero's feet are placed 1 px below the platform's top so the overlap
                // continues next frame. With top 200, boxH 30 and offsetY -30, Y becomes 200 + 1 -
                // 30 + 30 = 201.
                GameScreen.gameWorld.setPosition(0, GameScreen.gameWorld.getX(0), super.getY(id) + super.getOffsetY(id) + 1 - GameScreen.gameWorld.getBoxH(0) - GameScreen.gameWorld.getOffsetY(0));
              }
              GameScreen.gameWorld.platform = (short)id;
              // The hero is then moved by the platform's own speed, so it rides along.
              GameScreen.gameWorld.setPosition(0, GameScreen.gameWorld.getX(0) + super.getSpeedX(id), GameScreen.gameWorld.getY(0) + super.getSpeedY(id));
            }
          }
          else if(GameScreen.gameWorld.platform == id)
          {
            // When contact ends, gameWorld.platform is released only if it still points at this
            // entity. A platform still in state 0 switches to action 2.
            GameScreen.gameWorld.platform = -1;
            if(super.getState(id) == 0)
            {
              super.setAction(id, 2, 0);
            }
          }
          super.commit(id);
          return;
        }
        if(super.getType(id) == 7)
        {
          // Type 7 deals a fixed 20 damage on each frame its attack box hits the hero.
          if(GameHelper.attackHitsHero(this, id))
          {
            GameScreen.gameWorld.takeDamage(20);
          }
        }
        else
        {
          if(super.getType(id) == 8)
          {
            // Type 8's range is set on its first update to kind × 16 px (kind 3 gives 48 px), and
            // it starts the action named by dir.
            if(getTimer(id) == 0)
            {
              setTimer(id, super.getKind(id) * 16);
              super.setAction(id, super.getDir(id), 0);
            }
            // Each dir patrols one side of the origin and turns at both ends. Dir 1 turns at
            // originY - range and at originY, dir 2 at originY + range and originY, dir 3 at
            // originX - range and originX, and dir 4 at originX + range and originX.
            if(super.getDir(id) == 1)
            {
              if(super.getY(id) < getOriginY(id) - getTimer(id))
              {
                super.setAction(id, 2, 0);
              }
              else if(super.getY(id) > getOriginY(id))
              {
                super.setAction(id, 1, 0);
              }
            }
            else if(super.getDir(id) == 2)
            {
              if(super.getY(id) > getOriginY(id) + getTimer(id))
              {
                super.setAction(id, 1, 0);
              }
              else if(super.getY(id) < getOriginY(id))
              {
                super.setAction(id, 2, 0);
              }
            }
            else if(super.getDir(id) == 3)
            {
              if(super.getX(id) < getOriginX(id) - getTimer(id))
              {
                super.setAction(id, 4, 0);
              }
              else if(super.getX(id) > getOriginX(id))
              {
                super.setAction(id, 3, 0);
              }
            }
            else if(super.getDir(id) == 4)
            {
              if(super.getX(id) > getOriginX(id) + getTimer(id))
              {
                super.setAction(id, 3, 0);
              }
              else if(super.getX(id) < getOriginX(id))
              {
                super.setAction(id, 4, 0);
              }
            }
            // It then carries the hero the same way as type 5, except that landing does not change
            // its own action.
            if(GameHelper.isOverlapping(this, id) && GameScreen.gameWorld.getSpeedY(0) >= 0)
            {
              if(GameScreen.gameWorld.getY(0) + GameScreen.gameWorld.getOffsetY(0) + GameScreen.gameWorld.getBoxH(0) < super.getY(id) + super.getOffsetY(id) + 10)
              {
                if(GameScreen.gameWorld.getSpeedY(0) > 0)
                {
                  GameScreen.gameWorld.setAction(0, GameScreen.gameWorld.stateStand, 0);
                }
                if(GameScreen.gameWorld.getSpeedY(0) >= 0)
                {
                  GameScreen.gameWorld.setPosition(0, GameScreen.gameWorld.getX(0), super.getY(id) + super.getOffsetY(id) + 1 - GameScreen.gameWorld.getBoxH(0) - GameScreen.gameWorld.getOffsetY(0));
                }
                GameScreen.gameWorld.platform = (short)id;
                GameScreen.gameWorld.setPosition(0, GameScreen.gameWorld.getX(0) + super.getSpeedX(id), GameScreen.gameWorld.getY(0) + super.getSpeedY(id));
              }
            }
            else if(GameScreen.gameWorld.platform == id)
            {
              GameScreen.gameWorld.platform = -1;
            }
            super.commit(id);
            return;
          }
          if(super.getType(id) == 9 || super.getType(id) == 11)
          {
            if(super.getState(id) == 0)
            {
              // Types 9 and 11 in state 0 are solid. An overlapping hero, or the grabbed entity,
              // is pushed out to whichever side its X is on. With a block box from 100 to 132 and
              // a hero offsetX of -8, a hero to the right gets X = 140, putting its box left edge
              // at 132.
              if(GameHelper.isOverlapping(this, id))
              {
                int edgeX = super.getX(id) + super.getOffsetX(id);
                byte width = super.getBoxW(id);
                if(GameScreen.gameWorld.getX(0) > super.getX(id))
                {
                  if(GameScreen.gameWorld.grabbedIndex == -1)
                  {
                    GameScreen.gameWorld.setPosition(0, edgeX + width - GameScreen.gameWorld.getOffsetX(0), GameScreen.gameWorld.getY(0));
                  }
                  else
                  {
                    GameScreen.npcSprites.setPosition(GameScreen.gameWorld.grabbedIndex, edgeX + width - GameScreen.npcSprites.getOffsetX(GameScreen.gameWorld.grabbedIndex), GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex));
                  }
                }
                else if(GameScreen.gameWorld.grabbedIndex == -1)
                {
                  GameScreen.gameWorld.setPosition(0, edgeX - GameScreen.gameWorld.getOffsetX(0) - GameScreen.gameWorld.getBoxW(0), GameScreen.gameWorld.getY(0));
                }
                else
                {
                  GameScreen.npcSprites.setPosition(GameScreen.gameWorld.grabbedIndex, edgeX - GameScreen.npcSprites.getOffsetX(GameScreen.gameWorld.grabbedIndex) - GameScreen.npcSprites.getBoxW(GameScreen.gameWorld.grabbedIndex), GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex));
                }
              }
              // Damage while riding a type 301 breaks the block (action 1). Type 9 with
              // musicVariant "jx" also queues "teacher9" and spawns a type 50 into npcSprites.
              if(GameHelper.heroHitDamage(this, id) > 0 && GameScreen.gameWorld.grabbedIndex != -1 && GameScreen.npcSprites.getType(GameScreen.gameWorld.grabbedIndex) == 301)
              {
                if(super.getType(id) == 9 && GameHelper.musicVariant.equals("jx"))
                {
                  GameScreen.mission.script.addScriptByName("teacher9");
                  GameScreen.npcSprites.spawn(super.getX(id), super.getY(id), (short)50, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                }
                super.setAction(id, 1, 0);
              }
              // With "jx", damage without anything grabbed only queues "teacher22". Types 9 and 11
              // leave update here, so commit is not called for them.
              if(GameHelper.heroHitDamage(this, id) > 0 && GameScreen.gameWorld.grabbedIndex == -1 && GameHelper.musicVariant.equals("jx"))
              {
                GameScreen.mission.script.addScriptByName("teacher22");
                return;
              }
            }
            return;
          }
          if(super.getType(id) == 12)
          {
            // On its first update, type 12 starts in action 1 if its flag is already set. step
            // becomes 1 so this check runs once.
            if(getStep(id) == 0 && super.getState(id) == 0)
            {
              // The collectibles row is menuSelection × 4 + menuRow. Each dir owns two columns: 1
              // + dir × 2 holds the value and the next column the taken flag. With menuSelection
              // 2, menuRow 1 and dir 1, row 9 is used with value column 3 and flag column 4.
              int tableRow = GameScreen.gameWorld.menuSelection * 4 + GameScreen.gameWorld.menuRow;
              if(GameScreen.gameWorld.collectibles[tableRow][1 + super.getDir(id) * 2 + 1] == 1)
              {
                super.setAction(id, 1, 0);
              }
              setStep(id, 1);
            }
            // On touch in state 0 it spawns a type 116 carrying the value, sets the flag, switches
            // to action 1 and raises collectedCount, so a second touch finds it no longer in state
            // 0.
            if(GameHelper.isOverlapping(this, id) && super.getState(id) == 0)
            {
              int tableRow = GameScreen.gameWorld.menuSelection * 4 + GameScreen.gameWorld.menuRow;
              GameScreen.npcSprites.spawn(super.getX(id), super.getY(id) - 5, (short)116, (byte)0, (byte)0, false, "", (byte)0, (byte)0, GameScreen.gameWorld.collectibles[tableRow][1 + super.getDir(id) * 2]);
              GameScreen.gameWorld.collectibles[tableRow][1 + super.getDir(id) * 2 + 1] = 1;
              super.setAction(id, 1, 0);
              GameScreen.gameWorld.collectedCount++;
              if(GameScreen.gameWorld.collectedCount == 30)
              {
              }
            }
          }
          else if(super.getType(id) == 116)
          {
            // Type 116 rises by its timer each frame for 7 frames (1 + 2 + ... + 7 = 28 px), holds
            // still, and at timer 16 spawns a type 103 and removes itself.
            setTimer(id, getTimer(id) + 1);
            if(getTimer(id) < 8)
            {
              super.setPosition(id, super.getX(id), super.getY(id) - getTimer(id));
            }
            else if(getTimer(id) > 15)
            {
              GameScreen.npcSprites.spawn(super.getX(id), super.getY(id), (short)103, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
              super.remove(id, true);
            }
          }
          else
          {
            if(super.getType(id) == 13)
            {
              // Type 13's timer runs only after the hero first lands, which sets it to 1. The
              // platform supports the hero while the timer is below 20, roughly 19 frames.
              if(getTimer(id) > 0)
              {
                setTimer(id, getTimer(id) + 1);
              }
              if(GameHelper.isOverlapping(this, id) && GameScreen.gameWorld.getSpeedY(0) >= 0 && getTimer(id) < 20)
              {
                if(GameScreen.gameWorld.getY(0) + GameScreen.gameWorld.getOffsetY(0) + GameScreen.gameWorld.getBoxH(0) < super.getY(id) + super.getOffsetY(id) + 10)
                {
                  if(GameScreen.gameWorld.platform == -1)
                  {
                    super.setAction(id, 0, 0);
                    setTimer(id, 1);
                  }
                  if(GameScreen.gameWorld.getSpeedY(0) > 0)
                  {
                    GameScreen.gameWorld.setAction(0, GameScreen.gameWorld.stateStand, 0);
                  }
                  if(GameScreen.gameWorld.getSpeedY(0) >= 0)
                  {
                    GameScreen.gameWorld.setPosition(0, GameScreen.gameWorld.getX(0), super.getY(id) + super.getOffsetY(id) + 1 - GameScreen.gameWorld.getBoxH(0) - GameScreen.gameWorld.getOffsetY(0));
                  }
                  GameScreen.gameWorld.platform = (short)id;
                  GameScreen.gameWorld.setPosition(0, GameScreen.gameWorld.getX(0) + super.getSpeedX(id), GameScreen.gameWorld.getY(0) + super.getSpeedY(id));
                }
              }
              else
              {
                if(GameScreen.gameWorld.platform == id)
                {
                  GameScreen.gameWorld.platform = -1;
                }
                // From timer 20 it drops faster each frame by (timer - 20) / 2 px, 5 px at timer
                // 30. It is removed once its top passes the bottom of the screen or the timer
                // passes 100.
                if(getTimer(id) >= 20)
                {
                  super.setPosition(id, super.getX(id), super.getY(id) + (getTimer(id) - 20) / 2);
                  if(super.getY(id) + super.getOffsetY(id) - com.action.BackgroundRenderer.cameraY() > GameHelper.canvasHeight || getTimer(id) > 100)
                  {
                    super.remove(id, true);
                  }
                }
              }
              super.commit(id);
              return;
            }
            if(super.getType(id) == 117)
            {
              // Type 117 is set up lazily. counter gets a lifetime of 15..24 frames, step an
              // upward speed of 1..5, and stage a sideways step of +1 or -1, chosen once while
              // originX is 0.
              if(getCounter(id) == 0)
              {
                setCounter(id, 15 + Math.abs(random.nextInt() % 10));
              }
              if(getStep(id) == 0)
              {
                setStep(id, Math.abs(random.nextInt() % 5) + 1);
              }
              if(getOriginX(id) == 0)
              {
                if(random.nextInt() % 2 == 0)
                {
                  setStage(id, 1);
                }
                else
                {
                  setStage(id, -1);
                }
                setOriginX(id, super.getX(id));
              }
              // Each frame it moves stage px sideways and step / 3 px up, with step growing by one
              // per frame. A step of 1–2 gives no rise and 3–5 gives 1 px, so it rises faster over
              // time.
              super.setPosition(id, super.getX(id) + getStage(id), super.getY(id) - getStep(id) / 3);
              setCounter(id, getCounter(id) - 1);
              if(getCounter(id) <= 0)
              {
                super.remove(id, true);
              }
              setStep(id, getStep(id) + 1);
              // It also disappears when its position leaves the positive quadrant or when the tile
              // under it is anything but 2. Negative coordinates are removed without calling
              // tileAt.
              if(super.getX(id) >= 0 && super.getY(id) >= 0)
              {
                if(com.action.BackgroundRenderer.tileAt(super.getX(id), super.getY(id)) != 2)
                {
                  super.remove(id, true);
                }
              }
              else
              {
                super.remove(id, true);
              }
              super.commit(id);
              return;
            }
            if(super.getType(id) == 18)
            {
              if(GameHelper.isOverlapping(this, id))
              {
                // Type 18 costs the hero 10 on every frame of overlap.
                GameScreen.gameWorld.takeDamage(10);
              }
            }
            else if(super.getType(id) != 21 && super.getType(id) != 23)
            {
              if(super.getType(id) == 22)
              {
                // Type 22 in state 0 breaks (action 1) when hit while a type 305 is grabbed. It
                // then drops a type 50 into effectSprites labelled 1 to 5 and returns without
                // commit.
                if(super.getState(id) == 0 && GameHelper.heroHitDamage(this, id) > 0 && GameScreen.gameWorld.grabbedIndex != -1 && GameScreen.npcSprites.getType(GameScreen.gameWorld.grabbedIndex) == 305)
                {
                  super.setAction(id, 1, 0);
                  GameScreen.effectSprites.spawn(super.getX(id), super.getY(id), (short)50, (byte)0, (byte)0, false, String.valueOf(randomBelow(5) + 1), (byte)1, (byte)0, (byte)0);
                  return;
                }
                if(super.getState(id) == 0)
                {
                  if(GameScreen.gameWorld.grabbedIndex == -1)
                  {
                    if(GameHelper.isOverlapping(this, id))
                    {
                      int playerLeft = GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getOffsetX(0);
                      int playerTop = GameScreen.gameWorld.getY(0) + GameScreen.gameWorld.getOffsetY(0);
                      byte playerW = GameScreen.gameWorld.getBoxW(0);
                      byte playerH = GameScreen.gameWorld.getBoxH(0);
                      int blockLeft = super.getX(id) + super.getOffsetX(id);
                      int blockTop = super.getY(id) + super.getOffsetY(id);
                      byte blockW = super.getBoxW(id);
                      byte blockH = super.getBoxH(id);
                      int playerAction;
                      // Otherwise type 22 is solid. The hero is pushed out along one axis first,
                      // chosen by the hero's state. In stateSwimForward or stateSwim: horizontal
                      // first, then vertical. In stateSwimDown: vertical first, then horizontal by
                      // facing. In any other state nothing is resolved.
                      if((playerAction = GameScreen.gameWorld.getState(0)) != GameScreen.gameWorld.stateSwimForward && playerAction != GameScreen.gameWorld.stateSwim)
                      {
                        if(playerAction == GameScreen.gameWorld.stateSwimDown)
                        {
                          // Vertical moves need 5 px of true overlap, and 10 px of free space
                          // above or below both top corners of the hero, checked with
                          // gameWorld.isBlocked, before the hero is moved, so it is never pushed
                          // into a wall.
                          if(playerTop < blockTop && playerTop + playerH - 5 < blockTop && !GameScreen.gameWorld.isBlocked(playerLeft, playerTop - 10, (byte)0) && !GameScreen.gameWorld.isBlocked(playerLeft + playerW, playerTop - 10, (byte)0))
                          {
                            GameScreen.gameWorld.setPosition(0, GameScreen.gameWorld.getX(0), blockTop - playerH - GameScreen.gameWorld.getOffsetY(0) - 2);
                          }
                          else if(playerTop > blockTop && blockTop + blockH - 5 < playerTop && !GameScreen.gameWorld.isBlocked(playerLeft, playerTop + playerH + 10, (byte)0) && !GameScreen.gameWorld.isBlocked(playerLeft + playerW, playerTop + playerH + 10, (byte)0))
                          {
                            GameScreen.gameWorld.setPosition(0, GameScreen.gameWorld.getX(0), blockTop + blockH - GameScreen.gameWorld.getOffsetY(0) + 2);
                          }
                          if(GameHelper.isOverlapping(this, id))
                          {
                            // A hero still overlapping after the vertical step is pushed back
                            // toward the side it came from, but only while facing the block.
                            if(playerLeft < blockLeft && !GameScreen.gameWorld.isFacingLeft(0))
                            {
                              GameScreen.gameWorld.setPosition(0, blockLeft - playerW - GameScreen.gameWorld.getOffsetX(0), GameScreen.gameWorld.getY(0));
                            }
                            else if(playerLeft > blockLeft && GameScreen.gameWorld.isFacingLeft(0))
                            {
                              GameScreen.gameWorld.setPosition(0, blockLeft + blockW - GameScreen.gameWorld.getOffsetX(0), GameScreen.gameWorld.getY(0));
                            }
                          }
                        }
                      }
                      else
                      {
                        // Horizontal pushes need the hero's near edge to be more than 5 px outside
                        // the block's side, and leave a 2 px gap.
                        if(playerLeft < blockLeft && playerLeft + playerW - 5 < blockLeft)
                        {
                          GameScreen.gameWorld.setPosition(0, blockLeft - playerW - GameScreen.gameWorld.getOffsetX(0) - 2, GameScreen.gameWorld.getY(0));
                        }
                        else if(playerLeft > blockLeft && blockLeft + blockW - 5 < playerLeft)
                        {
                          GameScreen.gameWorld.setPosition(0, blockLeft + blockW - GameScreen.gameWorld.getOffsetX(0) + 2, GameScreen.gameWorld.getY(0));
                        }
                        if(GameHelper.isOverlapping(this, id))
                        {
                          if(playerTop < blockTop && !GameScreen.gameWorld.isBlocked(playerLeft, playerTop - 10, (byte)0) && !GameScreen.gameWorld.isBlocked(playerLeft + playerW, playerTop - 10, (byte)0))
                          {
                            GameScreen.gameWorld.setPosition(0, GameScreen.gameWorld.getX(0), blockTop - playerH - GameScreen.gameWorld.getOffsetY(0));
                          }
                          else if(playerTop > blockTop && blockTop + blockH - 5 < playerTop && !GameScreen.gameWorld.isBlocked(playerLeft, playerTop + playerH + 10, (byte)0) && !GameScreen.gameWorld.isBlocked(playerLeft + playerW, playerTop + playerH + 10, (byte)0))
                          {
                            GameScreen.gameWorld.setPosition(0, GameScreen.gameWorld.getX(0), blockTop + blockH - GameScreen.gameWorld.getOffsetY(0));
                          }
                        }
                      }
                    }
                  }
                  else if(GameHelper.entitiesOverlap(GameScreen.npcSprites, GameScreen.gameWorld.grabbedIndex, this, id))
                  {
                    int mountLeft = GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getOffsetX(GameScreen.gameWorld.grabbedIndex);
                    int mountTop = GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getOffsetY(GameScreen.gameWorld.grabbedIndex);
                    byte mountW = GameScreen.npcSprites.getBoxW(GameScreen.gameWorld.grabbedIndex);
                    byte mountH = GameScreen.npcSprites.getBoxH(GameScreen.gameWorld.grabbedIndex);
                    int blockLeft = super.getX(id) + super.getOffsetX(id);
                    int blockTop = super.getY(id) + super.getOffsetY(id);
                    byte blockW = super.getBoxW(id);
                    byte blockH = super.getBoxH(id);
                    int mountAction;
                    // A grabbed entity gets the same treatment with 10 px tolerances and 1 px
                    // gaps, using npcSprites.isSolidAt. In states 4, 5 and 6 it is resolved
                    // vertically then by facing; above 8, horizontally then vertically; in states
                    // 0–3, 7 and 8 it is not moved.
                    if((mountAction = GameScreen.npcSprites.getState(GameScreen.gameWorld.grabbedIndex)) != 4 && mountAction != 5 && mountAction != 6)
                    {
                      if(mountAction > 8 || mountAction == 5)
                      {
                        if(mountLeft < blockLeft && mountLeft + mountW - 10 < blockLeft)
                        {
                          GameScreen.npcSprites.setPosition(GameScreen.gameWorld.grabbedIndex, blockLeft - mountW - GameScreen.npcSprites.getOffsetX(GameScreen.gameWorld.grabbedIndex) - 1, GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex));
                        }
                        else if(mountLeft > blockLeft && blockLeft + blockW - 10 < mountLeft)
                        {
                          GameScreen.npcSprites.setPosition(GameScreen.gameWorld.grabbedIndex, blockLeft + blockW - GameScreen.npcSprites.getOffsetX(GameScreen.gameWorld.grabbedIndex) + 1, GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex));
                        }
                        if(GameHelper.entitiesOverlap(GameScreen.npcSprites, GameScreen.gameWorld.grabbedIndex, this, id))
                        {
                          if(mountTop < blockTop && !GameScreen.npcSprites.isSolidAt(mountLeft, mountTop - 10, GameScreen.gameWorld.grabbedIndex, 0) && !GameScreen.npcSprites.isSolidAt(mountLeft + mountW, mountTop - 10, GameScreen.gameWorld.grabbedIndex, 0))
                          {
                            GameScreen.npcSprites.setPosition(GameScreen.gameWorld.grabbedIndex, GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex), blockTop - mountH - GameScreen.npcSprites.getOffsetY(GameScreen.gameWorld.grabbedIndex));
                          }
                          else if(mountTop > blockTop && !GameScreen.npcSprites.isSolidAt(mountLeft, mountTop + mountH + 10, GameScreen.gameWorld.grabbedIndex, 0) && !GameScreen.npcSprites.isSolidAt(mountLeft + mountW, mountTop + mountH + 10, GameScreen.gameWorld.grabbedIndex, 0))
                          {
                            GameScreen.npcSprites.setPosition(GameScreen.gameWorld.grabbedIndex, GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex), blockTop + blockH - GameScreen.npcSprites.getOffsetY(GameScreen.gameWorld.grabbedIndex));
                          }
                        }
                      }
                    }
                    else
                    {
                      if(mountTop < blockTop && mountTop + mountH - 10 < blockTop && !GameScreen.npcSprites.isSolidAt(mountLeft, mountTop - 16, GameScreen.gameWorld.grabbedIndex, 0) && !GameScreen.npcSprites.isSolidAt(mountLeft + mountW, mountTop - 16, GameScreen.gameWorld.grabbedIndex, 0))
                      {
                        GameScreen.npcSprites.setPosition(GameScreen.gameWorld.grabbedIndex, GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex), blockTop - mountH - GameScreen.npcSprites.getOffsetY(GameScreen.gameWorld.grabbedIndex) - 1);
                      }
                      else if(mountTop > blockTop && blockTop + blockH - 10 < mountTop && !GameScreen.npcSprites.isSolidAt(mountLeft, mountTop + mountH + 16, GameScreen.gameWorld.grabbedIndex, 0) && !GameScreen.npcSprites.isSolidAt(mountLeft + mountW, mountTop + mountH + 16, GameScreen.gameWorld.grabbedIndex, 0))
                      {
                        GameScreen.npcSprites.setPosition(GameScreen.gameWorld.grabbedIndex, GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex), blockTop + blockH - GameScreen.npcSprites.getOffsetY(GameScreen.gameWorld.grabbedIndex) + 1);
                      }
                      if(GameHelper.entitiesOverlap(GameScreen.npcSprites, GameScreen.gameWorld.grabbedIndex, this, id))
                      {
                        if(mountLeft < blockLeft && !GameScreen.npcSprites.isFacingLeft(GameScreen.gameWorld.grabbedIndex))
                        {
                          GameScreen.npcSprites.setPosition(GameScreen.gameWorld.grabbedIndex, blockLeft - mountW - GameScreen.npcSprites.getOffsetX(GameScreen.gameWorld.grabbedIndex) - 1, GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex));
                        }
                        else if(mountLeft > blockLeft && GameScreen.npcSprites.isFacingLeft(GameScreen.gameWorld.grabbedIndex))
                        {
                          GameScreen.npcSprites.setPosition(GameScreen.gameWorld.grabbedIndex, blockLeft + blockW - GameScreen.npcSprites.getOffsetX(GameScreen.gameWorld.grabbedIndex) + 1, GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex));
                        }
                      }
                    }
                  }
                }
              }
              else if(super.getType(id) != 55 && super.getType(id) != 10)
              {
                if(super.getType(id) == 51)
                {
                  super.setFacing(id, false);
                }
                else if(super.getType(id) == 115)
                {
                  // Type 115 counts frames. With dir 1 it simply waits past 30, then becomes a
                  // type 102 effect. Otherwise it waits 15 frames, then flies to a fixed screen
                  // point.
                  setTimer(id, getTimer(id) + 1);
                  if(super.getDir(id) == 1)
                  {
                    if(getTimer(id) > 30)
                    {
                      GameScreen.effectSprites.spawn(super.getX(id), super.getY(id), (short)102, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                      super.remove(id, true);
                    }
                  }
                  else if(getTimer(id) > 15)
                  {
                    // The target is 20 px above the bottom of the canvas. Kind 1, 5 and 7 aim 84,
                    // 56 and 28 px left of the right edge, and any other kind aims at the left
                    // edge (x 0). Positions are compared in screen terms by subtracting the
                    // camera.
                    int targetX = 0;
                    int targetY = GameHelper.canvasHeight - 20;
                    if(super.getKind(id) == 1)
                    {
                      targetX = GameHelper.canvasWidth - 84;
                    }
                    else if(super.getKind(id) == 5)
                    {
                      targetX = GameHelper.canvasWidth - 56;
                    }
                    else if(super.getKind(id) == 7)
                    {
                      targetX = GameHelper.canvasWidth - 28;
                    }
                    int moved = 0;
                    // Horizontal direction is fixed once, outside a 5 px dead zone: stage 1 when
                    // left of the target, -1 when right. Each moving frame then adds 2 to stage
                    // before stepping by it.
                    if(getStage(id) == 0)
                    {
                      if(super.getX(id) - com.action.BackgroundRenderer.cameraX() < targetX - 5)
                      {
                        setStage(id, 1);
                      }
                      else if(super.getX(id) - com.action.BackgroundRenderer.cameraX() > targetX + 5)
                      {
                        setStage(id, -1);
                      }
                    }
                    if(super.getX(id) - com.action.BackgroundRenderer.cameraX() < targetX && getStage(id) > 0 || super.getX(id) - com.action.BackgroundRenderer.cameraX() > targetX && getStage(id) < 0)
                    {
                      setStage(id, getStage(id) + 2);
                      super.setPosition(id, super.getX(id) + getStage(id), super.getY(id));
                      moved = 1;
                    }
                    // attackCount is the vertical speed: it starts at 1 and each frame above the
                    // target adds 2 before the step, giving drops of 3, 5, 7 px.
                    if(getAttackCount(id) == 0 && super.getY(id) - com.action.BackgroundRenderer.cameraY() < targetY)
                    {
                      setAttackCount(id, 1);
                    }
                    if(super.getY(id) - com.action.BackgroundRenderer.cameraY() < targetY)
                    {
                      setAttackCount(id, getAttackCount(id) + 2);
                      super.setPosition(id, super.getX(id), super.getY(id) + getAttackCount(id));
                      moved = 1;
                    }
                    // When neither axis moved this frame the item has arrived, so it turns into a
                    // type 102 effect.
                    if(moved == 0)
                    {
                      GameScreen.effectSprites.spawn(super.getX(id), super.getY(id), (short)102, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                      super.remove(id, true);
                    }
                  }
                }
                else if(super.getType(id) == 106)
                {
                  if(GameHelper.isOverlapping(this, id))
                  {
                    // Type 106 damages the hero by the number in its label on each frame of
                    // overlap. Type 403's defeat creates one with its attack value.
                    GameScreen.gameWorld.takeDamage(Integer.parseInt(super.getLabel(id)));
                  }
                }
                else if(super.getType(id) < 5)
                {
                  // Types below 5 record themselves in gameWorld.touchedObject while overlapped. A
                  // type clears the field only if it still points at itself, so two overlapping
                  // objects do not clear each other.
                  if(GameHelper.isOverlapping(this, id) && GameScreen.gameWorld.touchedObject != id)
                  {
                    GameScreen.gameWorld.touchedObject = (short)id;
                  }
                  else if(!GameHelper.isOverlapping(this, id) && GameScreen.gameWorld.touchedObject == id)
                  {
                    GameScreen.gameWorld.touchedObject = -1;
                  }
                }
                else if(super.getType(id) == 50)
                {
                  try
                  {
                    int blockedCorners = 0;
                    // Type 50 counts how many of its four corners are inside solid tiles. More
                    // than two means it spawned inside a wall, and it is removed, although the
                    // rest of this frame still runs.
                    if(hitsLeftBottom(id))
                    {
                      blockedCorners++;
                    }
                    if(hitsLeftTop(id))
                    {
                      blockedCorners++;
                    }
                    if(hitsRightBottom(id))
                    {
                      blockedCorners++;
                    }
                    if(hitsRightTop(id))
                    {
                      blockedCorners++;
                    }
                    if(blockedCorners > 2)
                    {
                      super.remove(id, true);
                    }
                    // Dir 0 and 1 cannot be collected for their first 20 frames; dir 2 and above
                    // can be collected at once.
                    if(super.getDir(id) < 2)
                    {
                      setTimer(id, getTimer(id) + 1);
                    }
                    if(super.getDir(id) < 2 && getTimer(id) < 20)
                    {
                      return;
                    }
                    // Collecting adds one to itemCounts[0], removes the item and spawns a type 116
                    // effect 20 px higher, with 10 as its last argument. With "jx" it also queues
                    // "teacher23". Exceptions here are printed and ignored.
                    if(GameHelper.isOverlapping(this, id) && getCounter(id) == 0)
                    {
                      GameScreen.gameWorld.itemCounts[0]++;
                      super.remove(id, true);
                      GameScreen.effectSprites.spawn(super.getX(id), super.getY(id) - 20, (short)116, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)10);
                      if(GameHelper.musicVariant.equals("jx"))
                      {
                        GameScreen.mission.script.addScriptByName("teacher23");
                      }
                    }
                  }
                  catch(Exception e)
                  {
                    e.printStackTrace();
                  }
                }
                else if(super.getType(id) != 101 && super.getType(id) != 52)
                {
                  if(super.getType(id) == 401)
                  {
                    // Type 401 wakes in state 0 when the hero's X is within 30 px of its box and
                    // the hero's feet are within 20 px above its top or below its bottom. With box
                    // X 100 and width 20, hero X 71..149 qualifies. It then turns to the hero and
                    // attacks (action 2).
                    if(selfX - 30 < playerX && selfX + selfW + 30 > playerX && selfY + selfH + 20 > playerFeet && selfY - 20 < playerFeet && super.getState(id) == 0)
                    {
                      if(super.getX(id) > playerX && !super.isFacingLeft(id))
                      {
                        super.setFacing(id, true);
                      }
                      else if(super.getX(id) < playerX && super.isFacingLeft(id))
                      {
                        super.setFacing(id, false);
                      }
                      setTimer(id, 1);
                      super.setAction(id, 2, 0);
                    }
                  }
                  else if(super.getType(id) == 113)
                  {
                    // Type 113 falls faster each frame by timer / 2 px. Hitting the hero costs 20
                    // and ends it; after 20 frames it also ends on touching ground. Ending means
                    // action 1, after which think removes it.
                    if(super.getState(id) == 0)
                    {
                      setTimer(id, getTimer(id) + 1);
                      super.setPosition(id, super.getX(id), super.getY(id) + getTimer(id) / 2);
                      if(GameHelper.isOverlapping(this, id))
                      {
                        super.setAction(id, 1, 0);
                        GameScreen.gameWorld.takeDamage(20);
                      }
                      else if(getTimer(id) > 20 && (hitsLeftBottom(id) || hitsRightBottom(id)))
                      {
                        super.setAction(id, 1, 0);
                      }
                    }
                  }
                  else if(super.getType(id) == 402)
                  {
                    // Any type 402 with nonzero dir is forced into state 3. There it counts 30
                    // frames and is removed, and hero hits do no damage to it.
                    if(super.getDir(id) != 0 && super.getState(id) != 3)
                    {
                      super.setAction(id, 3, 0);
                    }
                    // In state 0 and on screen it drops a type 402 entity below its box when timer
                    // % 6 is 1. That is timer 1, 7, 13, 19 and 25, five drops in each 30-frame
                    // cycle.
                    if(super.getState(id) == 0 && super.isInView(id))
                    {
                      if(getTimer(id) % 6 == 1)
                      {
                        GameScreen.effectSprites.spawn(super.getX(id), super.getY(id) + super.getOffsetY(id) + super.getBoxH(id), (short)402, (byte)0, (byte)3, false, "", (byte)1, (byte)0, (byte)3);
                      }
                      setTimer(id, getTimer(id) + 1);
                      if(getTimer(id) > 29)
                      {
                        setTimer(id, 0);
                      }
                    }
                    else if(super.getState(id) == 3)
                    {
                      setTimer(id, getTimer(id) + 1);
                      if(getTimer(id) > 30)
                      {
                        super.remove(id, true);
                      }
                    }
                  }
                  else if(super.getType(id) == 408)
                  {
                    // Type 408 leaves state 0 at random for action 1 or 2 and damages the hero by
                    // its attack value on every frame of overlap.
                    if(super.getState(id) == 0)
                    {
                      if(random.nextInt() % 2 == 0)
                      {
                        super.setAction(id, 1, 0);
                      }
                      else
                      {
                        super.setAction(id, 2, 0);
                      }
                    }
                    if(GameHelper.isOverlapping(this, id))
                    {
                      GameScreen.gameWorld.takeDamage(GameHelper.getShortCell(getLevel(id), 3));
                    }
                    // stage, set by its bounce checks further down, counts pending flips. A
                    // positive value switches state 1 to action 2 and counts down; a negative
                    // value switches state 2 to action 1 and counts up.
                    if(getStage(id) > 0 && super.getState(id) == 1)
                    {
                      setStage(id, getStage(id) - 1);
                      super.setAction(id, 2, 0);
                    }
                    if(getStage(id) < 0 && super.getState(id) == 2)
                    {
                      setStage(id, getStage(id) + 1);
                      super.setAction(id, 1, 0);
                    }
                  }
                  else if(super.getType(id) == 410)
                  {
                    // Type 410 triggers in state 1 with its timer at 0. The hero must be within 30
                    // px horizontally with feet within 10 px of its own bottom. It then enters
                    // action 0 and starts the timer.
                    if(selfX - 30 < playerX && selfX + selfW + 30 > playerX && selfY + selfH - 10 < playerFeet && selfY + selfH + 10 > playerFeet && super.getState(id) == 1 && getTimer(id) == 0)
                    {
                      super.setAction(id, 0, 0);
                      setTimer(id, 1);
                    }
                    if(super.getState(id) == 0 && getTimer(id) == 13)
                    {
                      // Twelve frames after the trigger, at timer 13 and if in state 0, it fires
                      // two type 421 shots 5 px either side, facing opposite ways, with its attack
                      // value as the label.
                      GameScreen.effectSprites.spawn(super.getX(id) + 5, selfY, (short)421, (byte)0, (byte)0, true, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                      GameScreen.effectSprites.spawn(super.getX(id) - 5, selfY, (short)421, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)1, (byte)0);
                    }
                    // The timer runs on while nonzero and returns to 0 after 100, which is the
                    // cooldown before it can trigger again.
                    if(getTimer(id) != 0)
                    {
                      setTimer(id, getTimer(id) + 1);
                      if(getTimer(id) > 100)
                      {
                        setTimer(id, 0);
                      }
                    }
                  }
                  else if(super.getType(id) == 409)
                  {
                    super.setFacing(id, false);
                    // Type 409 always faces right and triggers when the hero is within 30 px
                    // horizontally, at any height.
                    if(selfX - 30 < playerX && selfX + selfW + 30 > playerX && super.getState(id) == 1 && getTimer(id) == 0)
                    {
                      super.setAction(id, 0, 0);
                      setTimer(id, 1);
                    }
                    else if(super.getState(id) == 0)
                    {
                      // In state 0 the timer is advanced here and again just below, two per frame.
                      // A type 420 is spawned on the frame it equals 3, and the cycle resets once
                      // it passes 70.
                      setTimer(id, getTimer(id) + 1);
                      if(getTimer(id) == 3)
                      {
                        GameScreen.effectSprites.spawn(super.getX(id) + 8, super.getY(id) + super.getOffsetY(id), (short)420, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                      }
                    }
                    if(getTimer(id) != 0)
                    {
                      setTimer(id, getTimer(id) + 1);
                      if(getTimer(id) > 70)
                      {
                        setTimer(id, 0);
                      }
                    }
                  }
                  else if(super.getType(id) == 403)
                  {
                    // Type 403 triggers from 50 px away with the same 10 px feet band, turning
                    // toward the hero and entering action 2.
                    if(selfX - 50 < playerX && selfX + selfW + 50 > playerX && selfY + selfH - 10 < playerFeet && selfY + selfH + 10 > playerFeet && super.getState(id) == 1 && getTimer(id) == 0)
                    {
                      super.setAction(id, 2, 0);
                      if(selfX < playerX)
                      {
                        super.setFacing(id, false);
                      }
                      else
                      {
                        super.setFacing(id, true);
                      }
                    }
                    if(super.getState(id) == 2)
                    {
                      // In state 2 the timer counts frames. At the fourth it fires a type 427 shot
                      // 15 px ahead on the facing side, 10 px below mid-height. State 0 clears the
                      // timer.
                      setTimer(id, getTimer(id) + 1);
                      if(getTimer(id) == 4)
                      {
                        if(super.isFacingLeft(id))
                        {
                          GameScreen.effectSprites.spawn(super.getX(id) - 15, selfY + selfH / 2 + 10, (short)427, (byte)0, (byte)0, true, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                        }
                        else
                        {
                          GameScreen.effectSprites.spawn(super.getX(id) + 15, selfY + selfH / 2 + 10, (short)427, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                        }
                      }
                    }
                    else if(super.getState(id) == 0)
                    {
                      setTimer(id, 0);
                    }
                    // At 20 health or less it goes to action 3, and think turns that into its
                    // defeat. counter is set to 1, which keeps the hit latch closed, so it takes
                    // no further damage.
                    if(getHealth(id) <= 20)
                    {
                      if(super.getState(id) != 3)
                      {
                        super.setAction(id, 3, 0);
                      }
                      setCounter(id, 1);
                    }
                  }
                  else if(super.getType(id) == 404)
                  {
                    // Type 404 has a 60-frame cooldown: the timer runs while nonzero and is
                    // cleared at 60.
                    if(getTimer(id) != 0)
                    {
                      setTimer(id, getTimer(id) + 1);
                    }
                    if(getTimer(id) >= 60)
                    {
                      setTimer(id, 0);
                    }
                    // A hero within 30 px triggers a close attack (action 2). Between 30 and 50
                    // px, with the same feet band, a ranged attack (action 3) starts. The close
                    // check comes first, so the ranged one never fires at close range.
                    if(selfX - 30 < playerX && selfX + selfW + 30 > playerX && selfY + selfH - 10 < playerFeet && selfY + selfH + 10 > playerFeet && super.getState(id) == 1 && getTimer(id) == 0)
                    {
                      super.setAction(id, 2, 0);
                      setTimer(id, 1);
                      if(selfX < playerX)
                      {
                        super.setFacing(id, false);
                      }
                      else
                      {
                        super.setFacing(id, true);
                      }
                    }
                    else if(selfX - 50 < playerX && selfX + selfW + 50 > playerX && selfY + selfH - 10 < playerFeet && selfY + selfH + 10 > playerFeet && super.getState(id) == 1 && getTimer(id) == 0)
                    {
                      super.setAction(id, 3, 0);
                      setTimer(id, 1);
                      if(selfX < playerX)
                      {
                        super.setFacing(id, false);
                      }
                      else
                      {
                        super.setFacing(id, true);
                      }
                    }
                    if(super.getState(id) == 3)
                    {
                      // The ranged attack fires a type 422 shot on timer 4, three frames after the
                      // trigger, 15 px ahead of the facing side.
                      if(getTimer(id) == 4)
                      {
                        if(super.isFacingLeft(id))
                        {
                          GameScreen.effectSprites.spawn(super.getX(id) - 15, selfY + selfH / 2 + 10, (short)422, (byte)0, (byte)0, true, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                        }
                        else
                        {
                          GameScreen.effectSprites.spawn(super.getX(id) + 15, selfY + selfH / 2 + 10, (short)422, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                        }
                      }
                    }
                    else if(super.getState(id) == 0)
                    {
                      setTimer(id, 0);
                    }
                  }
                  else if(super.getType(id) == 405)
                  {
                    // Type 405 patrols 60 px either side of its origin X and damages the hero by
                    // its attack value on each frame of overlap. With origin 200 it turns back
                    // below 140 or above 260.
                    if(selfX < getOriginX(id) - 60 && super.isFacingLeft(id))
                    {
                      super.setFacing(id, false);
                    }
                    if(selfX > getOriginX(id) + 60 && !super.isFacingLeft(id))
                    {
                      super.setFacing(id, true);
                    }
                    if(GameHelper.isOverlapping(this, id))
                    {
                      GameScreen.gameWorld.takeDamage(GameHelper.getShortCell(getLevel(id), 3));
                    }
                  }
                  else if(super.getType(id) == 411)
                  {
                    // Type 411 has a 100-frame cooldown, triggers within 20 px horizontally and 20
                    // px of its feet, and damages the hero each frame its attack box hits during
                    // state 2.
                    if(getTimer(id) > 0)
                    {
                      setTimer(id, getTimer(id) + 1);
                    }
                    if(getTimer(id) > 100)
                    {
                      setTimer(id, 0);
                    }
                    if(selfX - 20 < playerX && selfX + selfW + 20 > playerX && selfY + selfH - 20 < playerFeet && selfY + selfH + 20 > playerFeet && super.getState(id) == 1 && getTimer(id) == 0)
                    {
                      super.setAction(id, 2, 0);
                      setTimer(id, 1);
                      if(selfX < playerX)
                      {
                        super.setFacing(id, false);
                      }
                      else
                      {
                        super.setFacing(id, true);
                      }
                    }
                    if(super.getState(id) == 2 && GameHelper.attackHitsHero(this, id))
                    {
                      GameScreen.gameWorld.takeDamage(GameHelper.getShortCell(getLevel(id), 3));
                    }
                  }
                  else if(super.getType(id) == 406)
                  {
                    // Type 406 has a 100-frame cooldown. In state 0 it patrols 80 px either side
                    // of origin X.
                    if(getTimer(id) > 0)
                    {
                      setTimer(id, getTimer(id) + 1);
                    }
                    if(getTimer(id) > 100)
                    {
                      setTimer(id, 0);
                    }
                    if(super.getState(id) == 0)
                    {
                      if(selfX < getOriginX(id) - 80 && super.isFacingLeft(id))
                      {
                        super.setFacing(id, false);
                      }
                      if(selfX > getOriginX(id) + 80 && !super.isFacingLeft(id))
                      {
                        super.setFacing(id, true);
                      }
                    }
                    else if(super.getState(id) == 1 && getTimer(id) == 0)
                    {
                      // In state 1 it dives (action 2) only at a hero more than 20 px below its
                      // feet and within 40 px beside its box, facing the side the hero is on.
                      if(playerFeet > selfY + selfH + 20)
                      {
                        if(playerX > selfX - 40 && playerX < selfX)
                        {
                          super.setAction(id, 2, 0);
                          setTimer(id, 1);
                          super.setFacing(id, true);
                        }
                        else if(playerX > selfX + selfW && playerX < selfX + selfW + 40)
                        {
                          super.setAction(id, 2, 0);
                          setTimer(id, 1);
                          super.setFacing(id, false);
                        }
                      }
                    }
                    else if(super.getState(id) == 2)
                    {
                      // The dive ends on a hit (damage, then action 3) or once its Y passes the
                      // hero's feet. Either way it turns around. In state 3 it climbs until it is
                      // above its origin Y, then goes back to state 1 and turns again.
                      if(GameHelper.attackHitsHero(this, id))
                      {
                        GameScreen.gameWorld.takeDamage(GameHelper.getShortCell(getLevel(id), 3));
                        super.setAction(id, 3, 0);
                        super.setFacing(id, !super.isFacingLeft(id));
                      }
                      else if(super.getY(id) > playerFeet)
                      {
                        super.setAction(id, 3, 0);
                        super.setFacing(id, !super.isFacingLeft(id));
                      }
                    }
                    else if(super.getState(id) == 3 && super.getY(id) < getOriginY(id))
                    {
                      super.setAction(id, 1, 0);
                      super.setFacing(id, !super.isFacingLeft(id));
                      super.setPosition(id, super.getX(id), super.getY(id));
                    }
                  }
                  else if(super.getType(id) == 407)
                  {
                    // Type 407 has an 80-frame cooldown. States 0–2 patrol: state 0 turns at 60 px
                    // either side of origin X, state 1 turns down at a ceiling or 60 px above
                    // origin, and state 2 turns up at the floor or 60 px below.
                    if(getTimer(id) > 0)
                    {
                      setTimer(id, getTimer(id) + 1);
                    }
                    if(getTimer(id) > 80)
                    {
                      setTimer(id, 0);
                    }
                    if(super.getState(id) == 0)
                    {
                      if(selfX < getOriginX(id) - 60 && super.isFacingLeft(id) || selfX > getOriginX(id) + 60 && !super.isFacingLeft(id))
                      {
                        super.setFacing(id, !super.isFacingLeft(id));
                      }
                    }
                    else if(super.getState(id) == 1)
                    {
                      if(hitsLeftTop(id) || hitsRightTop(id) || selfY < getOriginY(id) - 60)
                      {
                        super.setAction(id, 2, 0);
                      }
                    }
                    else if(super.getState(id) == 2)
                    {
                      if(hitsLeftBottom(id) || hitsRightBottom(id) || selfY > getOriginY(id) + 60)
                      {
                        super.setAction(id, 1, 0);
                      }
                    }
                    else if(selfX - 30 < playerX && selfX + selfW + 30 > playerX && playerFeet > selfY + selfH && super.getState(id) == 3 && getTimer(id) == 0)
                    {
                      super.setAction(id, 4, 0);
                      setTimer(id, 1);
                    }
                    else if(super.getState(id) == 4 && getTimer(id) == 6)
                    {
                      GameScreen.effectSprites.spawn(super.getX(id), super.getY(id) + 60, (short)423, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                    }
                  }
                  else
                  {
                    if(super.getType(id) == 423)
                    {
                      // Type 423 hits once: in state 0 an overlap deals the label's damage and a
                      // landing also ends it. After entering state 1 it lasts 4 more frames.
                      if(super.getState(id) == 1)
                      {
                        setTimer(id, getTimer(id) + 1);
                        if(getTimer(id) > 4)
                        {
                          super.remove(id, true);
                        }
                      }
                      if(GameHelper.isOverlapping(this, id) && super.getState(id) == 0)
                      {
                        super.setAction(id, 1, 0);
                        GameScreen.gameWorld.takeDamage(Integer.parseInt(super.getLabel(id)));
                      }
                      if((hitsLeftBottom(id) || hitsRightBottom(id)) && super.getState(id) == 0)
                      {
                        super.setAction(id, 1, 0);
                      }
                      super.commit(id);
                      return;
                    }
                    if(super.getType(id) == 420)
                    {
                      // Type 420 deals its label's damage once, then stays in state 1.
                      if(super.getState(id) == 0 && GameHelper.isOverlapping(this, id))
                      {
                        super.setAction(id, 1, 0);
                        GameScreen.gameWorld.takeDamage(Integer.parseInt(super.getLabel(id)));
                      }
                      super.commit(id);
                      return;
                    }
                    if(super.getType(id) == 421)
                    {
                      // Type 421 faces left when kind is 1. It ends on touching the hero or
                      // landing: it is removed, deals the label's damage only if it was touching
                      // the hero, and leaves a type 103 effect.
                      if(super.getKind(id) == 1)
                      {
                        super.setFacing(id, true);
                      }
                      else
                      {
                        super.setFacing(id, false);
                      }
                      if(GameHelper.isOverlapping(this, id) || hitsLeftBottom(id) || hitsRightBottom(id))
                      {
                        super.remove(id, true);
                        if(GameHelper.isOverlapping(this, id))
                        {
                          GameScreen.gameWorld.takeDamage(Integer.parseInt(super.getLabel(id)));
                        }
                        GameScreen.effectSprites.spawn(super.getX(id), super.getY(id), (short)103, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                      }
                      super.commit(id);
                      return;
                    }
                    if(super.getType(id) == 424)
                    {
                      // Type 424 hits once for its label's damage and is also spent by striking a
                      // ceiling.
                      if(GameHelper.isOverlapping(this, id) && super.getState(id) == 0)
                      {
                        super.setAction(id, 1, 0);
                        GameScreen.gameWorld.takeDamage(Integer.parseInt(super.getLabel(id)));
                      }
                      else if((hitsLeftTop(id) || hitsRightTop(id)) && super.getState(id) == 0)
                      {
                        super.setAction(id, 1, 0);
                      }
                    }
                    else if(super.getType(id) != 427 && super.getType(id) != 422)
                    {
                      // Types 301, 305 and 307 take the else branch far below. Type 302 has no
                      // case in this chain.
                      if(super.getType(id) != 301 && super.getType(id) != 305 && super.getType(id) != 307)
                      {
                        if(super.getType(id) != 302)
                        {
                          if(super.getType(id) == 303)
                          {
                            // Type 303's stage starts only when think sets it to 1 and then rises
                            // every frame. At 12, 29 and 46 the screen shakes and four type 113
                            // rocks drop from the top of the view. When think next chooses action
                            // 3 it sets stage back to 1, restarting the sequence.
                            if(getStage(id) > 0)
                            {
                              setStage(id, getStage(id) + 1);
                            }
                            setTicks(id, getTicks(id) + 1);
                            if(getStage(id) == 12 || getStage(id) == 29 || getStage(id) == 46)
                            {
                              GameScreen.gameWorld.shakeScreen();
                              for(int column = 0; column < 4; column++)
                              {
                                // One rock per quarter of the canvas, at a random X inside that
                                // quarter. With width 240, column 2 drops somewhere in 120..179 px
                                // from the camera's left edge.
                                int dropX = GameHelper.canvasWidth / 4 * column + Math.abs(random.nextInt() % (GameHelper.canvasWidth / 4));
                                GameScreen.npcSprites.spawn(com.action.BackgroundRenderer.cameraX() + dropX, com.action.BackgroundRenderer.cameraY(), (short)113, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                              }
                            }
                          }
                          else if(super.getType(id) == 304)
                          {
                            // Type 304 in state 4 fires on animation frame 22. A type 429 appears
                            // at the hero's X and its own Y, with the argument after the label set
                            // to 1 when facing left.
                            if(super.getState(id) == 4 && super.getFrame(id) == 22)
                            {
                              if(super.isFacingLeft(id))
                              {
                                GameScreen.npcSprites.spawn(GameScreen.gameWorld.getX(0), super.getY(id), (short)429, (byte)0, (byte)0, super.isFacingLeft(id), "", (byte)1, (byte)0, (byte)0);
                              }
                              else
                              {
                                GameScreen.npcSprites.spawn(GameScreen.gameWorld.getX(0), super.getY(id), (short)429, (byte)0, (byte)0, super.isFacingLeft(id), "", (byte)0, (byte)0, (byte)0);
                              }
                            }
                          }
                          else if(super.getType(id) == 429)
                          {
                            // Type 429 faces left for any nonzero dir and hits the hero once for
                            // 15, latched by step.
                            if(super.getDir(id) == 0)
                            {
                              super.setFacing(id, false);
                            }
                            else
                            {
                              super.setFacing(id, true);
                            }
                            if(GameHelper.isOverlapping(this, id) && getStep(id) == 0)
                            {
                              GameScreen.gameWorld.takeDamage(15);
                              setStep(id, 1);
                            }
                          }
                          else if(super.getType(id) == 306)
                          {
                            if(super.getState(id) == 6)
                            {
                              // Type 306 spawns only while the box given by getSpawnX/getSpawnW
                              // has nonzero width. step allows one spawn per such span and is
                              // cleared when the width drops to 0. State 6 drops a type 428 under
                              // its feet.
                              if(super.getSpawnW(id) != 0 && getStep(id) == 0)
                              {
                                if(super.getX(id) < GameScreen.gameWorld.getX(0))
                                {
                                  super.setFacing(id, false);
                                }
                                else
                                {
                                  super.setFacing(id, true);
                                }
                                GameScreen.npcSprites.spawn(super.getX(id), super.getY(id) + super.getOffsetY(id) + super.getBoxH(id), (short)428, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                                setStep(id, 1);
                              }
                              else if(super.getSpawnW(id) == 0)
                              {
                                setStep(id, 0);
                              }
                            }
                            else if(super.getState(id) == 5)
                            {
                              // State 5 fires a type 425 from the front edge of that box, 20 px
                              // above its Y, after turning to the hero. Any state other than 5 and
                              // 6 clears the latch.
                              if(super.getSpawnW(id) != 0 && getStep(id) == 0)
                              {
                                if(super.getX(id) < GameScreen.gameWorld.getX(0))
                                {
                                  super.setFacing(id, false);
                                }
                                else
                                {
                                  super.setFacing(id, true);
                                }
                                if(super.isFacingLeft(id))
                                {
                                  GameScreen.npcSprites.spawn(super.getX(id) + super.getSpawnX(id), super.getY(id) - 20, (short)425, (byte)0, (byte)0, true, "", (byte)0, (byte)0, (byte)0);
                                }
                                else
                                {
                                  GameScreen.npcSprites.spawn(super.getX(id) + super.getSpawnX(id) + super.getSpawnW(id), super.getY(id) - 20, (short)425, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                                }
                                setStep(id, 1);
                              }
                              else if(super.getSpawnW(id) == 0)
                              {
                                setStep(id, 0);
                              }
                            }
                            else
                            {
                              setStep(id, 0);
                            }
                          }
                          else if(super.getType(id) == 428)
                          {
                            // Type 428 in state 0 ends on the hero or the floor, dealing 20 only
                            // on the hero.
                            if(super.getState(id) == 0 && (GameHelper.isOverlapping(this, id) || hitsLeftBottom(id) || hitsRightBottom(id)))
                            {
                              if(GameHelper.isOverlapping(this, id))
                              {
                                GameScreen.gameWorld.takeDamage(20);
                              }
                              super.setAction(id, 1, 0);
                            }
                          }
                          else if(super.getType(id) == 425)
                          {
                            // Type 425 in state 0 ends on the hero or a ceiling, dealing 30 only
                            // on the hero.
                            if(super.getState(id) == 0 && (GameHelper.isOverlapping(this, id) || hitsLeftTop(id) || hitsRightTop(id)))
                            {
                              if(GameHelper.isOverlapping(this, id))
                              {
                                GameScreen.gameWorld.takeDamage(30);
                              }
                              super.setAction(id, 1, 0);
                            }
                          }
                          else
                          {
                            if(super.getType(id) == 500)
                            {
                              // Type 500's attack box comes from the spawn offsets and size. A
                              // width of 0 means the current frame has no attack, and that is what
                              // re-arms the step latch below.
                              int attackX = super.getX(id) + super.getSpawnX(id);
                              int attackY = super.getY(id) + super.getSpawnY(id);
                              byte attackW = super.getSpawnW(id);
                              byte attackH = super.getSpawnH(id);
                              // ticks above 0 is the defeat sequence, started when health reaches
                              // 0. It holds action 12 and sprays a type 501 burst within 39 px on
                              // every even tick, 15 in all. At tick 30 it returns to the menu:
                              // loading raised, screenState 0, MenuScreen state set to STATE_MENU,
                              // and itself removed.
                              if(getTicks(id) > 0)
                              {
                                if(super.getState(id) != 12)
                                {
                                  super.setAction(id, 12, 0);
                                }
                                setTicks(id, getTicks(id) + 1);
                                if(getTicks(id) % 2 == 0 && getTicks(id) <= 30)
                                {
                                  GameScreen.npcSprites.spawn(super.getX(id) + random.nextInt() % 40, super.getY(id) + random.nextInt() % 40, (short)501, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)2);
                                }
                                if(getTicks(id) == 30)
                                {
                                  GameScreen.loading = true;
                                  GameScreen.screenState = 0;
                                  MenuScreen.currentState = MenuScreen.STATE_MENU;
                                  super.remove(id, true);
                                }
                              }
                              // Above a third of maximum health it moves freely. State 0 hitting a
                              // ceiling and state 2 hitting the floor both switch to action 1. A
                              // wall on one side, blocking both corners, turns it away.
                              if(getHealth(id) > GameHelper.getShortCell(getLevel(id), 2) / 3)
                              {
                                if((hitsLeftTop(id) || hitsRightTop(id)) && super.getState(id) == 0)
                                {
                                  super.setAction(id, 1, 0);
                                }
                                if((hitsLeftBottom(id) || hitsRightBottom(id)) && super.getState(id) == 2)
                                {
                                  super.setAction(id, 1, 0);
                                }
                                if(hitsLeftTop(id) && hitsLeftBottom(id))
                                {
                                  super.setFacing(id, false);
                                }
                                if(hitsRightTop(id) && hitsRightBottom(id))
                                {
                                  super.setFacing(id, true);
                                }
                              }
                              else
                              {
                                // At a third or below it falls 4 px per frame when unsupported,
                                // and still turns at walls.
                                if(!hitsLeftBottom(id) && !hitsRightBottom(id))
                                {
                                  super.setPosition(id, super.getX(id), super.getY(id) + 4);
                                }
                                if(hitsLeftTop(id) && hitsLeftBottom(id))
                                {
                                  super.setFacing(id, false);
                                }
                                if(hitsRightTop(id) && hitsRightBottom(id))
                                {
                                  super.setFacing(id, true);
                                }
                              }
                              // The attack states spawn type 501 shots once per span of a nonzero
                              // attack box. State 4 fires five at once with the shot index 0–4 as
                              // an argument; state 5 fires one; state 10 fires two. The last
                              // argument differs per attack (4, 3, 0 and 7, 1 and 5).
                              if(super.getState(id) == 4)
                              {
                                if(attackW != 0)
                                {
                                  if(getStep(id) == 0)
                                  {
                                    for(int shot = 0; shot < 5; shot++)
                                    {
                                      GameScreen.npcSprites.spawn(attackX + attackW / 2, attackY + attackH, (short)501, (byte)0, (byte)0, super.isFacingLeft(id), "", (byte)shot, (byte)0, (byte)4);
                                    }
                                    setStep(id, 1);
                                  }
                                }
                                else
                                {
                                  setStep(id, 0);
                                }
                              }
                              else if(super.getState(id) == 5)
                              {
                                if(attackW != 0)
                                {
                                  if(getStep(id) == 0)
                                  {
                                    GameScreen.npcSprites.spawn(attackX + 5, attackY, (short)501, (byte)0, (byte)0, super.isFacingLeft(id), "", (byte)0, (byte)0, (byte)3);
                                    setStep(id, 1);
                                  }
                                }
                                else
                                {
                                  setStep(id, 0);
                                }
                              }
                              else if(super.getState(id) == 10)
                              {
                                if(attackW != 0)
                                {
                                  if(getStep(id) == 0)
                                  {
                                    GameScreen.npcSprites.spawn(attackX, attackY, (short)501, (byte)0, (byte)0, super.isFacingLeft(id), "", (byte)0, (byte)0, (byte)0);
                                    GameScreen.npcSprites.spawn(attackX, attackY, (short)501, (byte)0, (byte)0, super.isFacingLeft(id), "", (byte)0, (byte)0, (byte)7);
                                    setStep(id, 1);
                                  }
                                }
                                else
                                {
                                  setStep(id, 0);
                                }
                              }
                              else if(super.getState(id) == 15)
                              {
                                if(attackW != 0)
                                {
                                  if(getStep(id) == 0)
                                  {
                                    // State 15 fires its pair 10 and 15 px behind the box's left
                                    // edge when facing left, or 20 px past it when facing right.
                                    if(super.isFacingLeft(id))
                                    {
                                      GameScreen.npcSprites.spawn(attackX - 10, attackY, (short)501, (byte)0, (byte)0, super.isFacingLeft(id), "", (byte)0, (byte)0, (byte)1);
                                      GameScreen.npcSprites.spawn(attackX - 15, attackY + 3, (short)501, (byte)0, (byte)0, super.isFacingLeft(id), "", (byte)0, (byte)0, (byte)5);
                                    }
                                    else
                                    {
                                      GameScreen.npcSprites.spawn(attackX + 20, attackY, (short)501, (byte)0, (byte)0, super.isFacingLeft(id), "", (byte)0, (byte)0, (byte)1);
                                      GameScreen.npcSprites.spawn(attackX + 20, attackY + 3, (short)501, (byte)0, (byte)0, super.isFacingLeft(id), "", (byte)0, (byte)0, (byte)5);
                                    }
                                    setStep(id, 1);
                                  }
                                }
                                else
                                {
                                  setStep(id, 0);
                                }
                              }
                              byte damage;
                              // A hero hit lowers health by the full damage, once per contact
                              // through counter, and shows the bar. The first time health reaches
                              // 0 it starts the defeat ticks and sets gameWorld.bossDefeatTimer.
                              if((damage = GameHelper.heroHitDamage(this, id)) > 0 && getCounter(id) == 0)
                              {
                                setCounter(id, 1);
                                setBarTimer(id, 1);
                                setHealth(id, getHealth(id) - damage);
                                if(getHealth(id) <= 0 && getTicks(id) == 0)
                                {
                                  setTicks(id, 1);
                                  GameScreen.gameWorld.bossDefeatTimer = 1;
                                }
                                // A hit spark goes where the hero's attack box meets its box,
                                // unless the grabbed entity is a type 307. Facing right, it takes
                                // the larger of the attack box's left edge and its own left edge.
                                // Facing left, it takes the smaller of the right edges.
                                if(GameScreen.gameWorld.grabbedIndex == -1 || GameScreen.gameWorld.grabbedIndex != -1 && GameScreen.npcSprites.getType(GameScreen.gameWorld.grabbedIndex) != 307)
                                {
                                  int hitX = 0;
                                  int hitY = 0;
                                  if(!super.isFacingLeft(id))
                                  {
                                    if(GameScreen.gameWorld.grabbedIndex == -1)
                                    {
                                      if(GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getSpawnX(0) > super.getX(id) + super.getOffsetX(id))
                                      {
                                        hitX = GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getSpawnX(0);
                                      }
                                      else
                                      {
                                        hitX = super.getX(id) + super.getOffsetX(id);
                                      }
                                      hitY = GameScreen.gameWorld.getY(0);
                                    }
                                    else
                                    {
                                      if(GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnX(GameScreen.gameWorld.grabbedIndex) > super.getX(id) + super.getOffsetX(id))
                                      {
                                        hitX = GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnX(GameScreen.gameWorld.grabbedIndex);
                                      }
                                      else
                                      {
                                        hitX = super.getX(id) + super.getOffsetX(id);
                                      }
                                      if(GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnY(GameScreen.gameWorld.grabbedIndex) > super.getY(id) + super.getOffsetY(id))
                                      {
                                        hitY = GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnY(GameScreen.gameWorld.grabbedIndex);
                                      }
                                      else
                                      {
                                        hitY = super.getY(id) + super.getOffsetY(id);
                                      }
                                    }
                                  }
                                  else if(super.isFacingLeft(id))
                                  {
                                    if(GameScreen.gameWorld.grabbedIndex == -1)
                                    {
                                      if(GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getSpawnX(0) + GameScreen.gameWorld.getSpawnW(0) < super.getX(id) + super.getOffsetX(id) + super.getBoxW(id))
                                      {
                                        hitX = GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getSpawnX(0) + GameScreen.gameWorld.getSpawnW(0);
                                      }
                                      else
                                      {
                                        hitX = super.getX(id) + super.getOffsetX(id) + super.getBoxW(id);
                                      }
                                      hitY = GameScreen.gameWorld.getY(0);
                                    }
                                    else
                                    {
                                      if(GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnW(GameScreen.gameWorld.grabbedIndex) < super.getX(id) + super.getOffsetX(id) + super.getBoxW(id))
                                      {
                                        hitX = GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnW(GameScreen.gameWorld.grabbedIndex);
                                      }
                                      else
                                      {
                                        hitX = super.getX(id) + super.getOffsetX(id) + super.getBoxW(id);
                                      }
                                      if(GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnH(GameScreen.gameWorld.grabbedIndex) < super.getY(id) + super.getOffsetY(id) + super.getBoxH(id))
                                      {
                                        hitY = GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnH(GameScreen.gameWorld.grabbedIndex);
                                      }
                                      else
                                      {
                                        hitY = super.getY(id) + super.getOffsetY(id) + super.getBoxH(id);
                                      }
                                    }
                                  }
                                  if(GameScreen.gameWorld.isFacingLeft(0))
                                  {
                                    GameScreen.effectSprites.spawn(hitX, hitY - 20, (short)112, (byte)0, (byte)0, GameScreen.gameWorld.isFacingLeft(0), "", (byte)0, (byte)0, (byte)0);
                                  }
                                  else
                                  {
                                    GameScreen.effectSprites.spawn(hitX, hitY - 20, (short)112, (byte)0, (byte)0, GameScreen.gameWorld.isFacingLeft(0), "", (byte)0, (byte)0, (byte)0);
                                  }
                                }
                              }
                              else if(damage == 0)
                              {
                                setCounter(id, 0);
                              }
                              // Contact costs the hero 30. It shares step with the attack latch
                              // above, so it applies only while no attack spawn is latched. Type
                              // 500 commits and leaves here, skipping the shared tail.
                              if(GameHelper.attackHitsHero(this, id) && getStep(id) == 0)
                              {
                                setStep(id, 1);
                                GameScreen.gameWorld.takeDamage(30);
                              }
                              super.commit(id);
                              return;
                            }
                            if(super.getType(id) == 501)
                            {
                              if(super.getState(id) == 4)
                              {
                                // Type 501 in state 4 counts frames. For the first 4 it subtracts
                                // speedX from X and sinks 3 px. For frames 5–14 dir sets the
                                // spread: 0 level, 1 and 3 rise or sink 8 px for frames 5–9 only
                                // (40 px), 2 and 4 for all ten (80 px).
                                setCounter(id, getCounter(id) + 1);
                                if(getCounter(id) < 5)
                                {
                                  super.setPosition(id, super.getX(id) - super.getSpeedX(id), super.getY(id) + 3);
                                }
                                else if(getCounter(id) < 15)
                                {
                                  if(super.getDir(id) == 0)
                                  {
                                    super.setPosition(id, super.getX(id) - super.getSpeedX(id), super.getY(id));
                                  }
                                  else if(super.getDir(id) == 1 && getCounter(id) < 10)
                                  {
                                    super.setPosition(id, super.getX(id) - super.getSpeedX(id), super.getY(id) - 8);
                                  }
                                  else if(super.getDir(id) == 3 && getCounter(id) < 10)
                                  {
                                    super.setPosition(id, super.getX(id) - super.getSpeedX(id), super.getY(id) + 8);
                                  }
                                  else if(super.getDir(id) == 2)
                                  {
                                    super.setPosition(id, super.getX(id) - super.getSpeedX(id), super.getY(id) - 8);
                                  }
                                  else if(super.getDir(id) == 4)
                                  {
                                    super.setPosition(id, super.getX(id) - super.getSpeedX(id), super.getY(id) + 8);
                                  }
                                }
                              }
                              // State 3 spawns one more type 501 at its position on its tenth
                              // frame.
                              if(super.getState(id) == 3)
                              {
                                setStep(id, getStep(id) + 1);
                                if(getStep(id) == 10)
                                {
                                  GameScreen.npcSprites.spawn(super.getX(id), super.getY(id), (short)501, (byte)0, (byte)0, super.isFacingLeft(id), "", (byte)0, (byte)0, (byte)0);
                                }
                              }
                              // States above 3 damage the hero on overlap. State 4 costs 30 and
                              // changes to action 2; states 5, 6 and 7 cost 20, 40 and 15 and
                              // remove the shot.
                              if(super.getState(id) > 3 && GameHelper.isOverlapping(this, id))
                              {
                                if(super.getState(id) == 4)
                                {
                                  GameScreen.gameWorld.takeDamage(30);
                                  super.setAction(id, 2, 0);
                                }
                                else if(super.getState(id) == 5)
                                {
                                  GameScreen.gameWorld.takeDamage(20);
                                  super.remove(id, true);
                                }
                                else if(super.getState(id) == 6)
                                {
                                  GameScreen.gameWorld.takeDamage(40);
                                  super.remove(id, true);
                                }
                                else if(super.getState(id) == 7)
                                {
                                  GameScreen.gameWorld.takeDamage(15);
                                  super.remove(id, true);
                                }
                              }
                              // Striking a ceiling turns state 4 into action 2 and removes a shot
                              // in any other state.
                              if(hitsLeftTop(id) || hitsRightTop(id))
                              {
                                if(super.getState(id) == 4)
                                {
                                  super.setAction(id, 2, 0);
                                }
                                else
                                {
                                  super.remove(id, true);
                                }
                              }
                              super.commit(id);
                              return;
                            }
                          }
                        }
                      }
                      else
                      {
                        // With musicVariant "jx", these types are held in action 1 until
                        // gameWorld.teacherStep reaches 6.
                        if(GameHelper.musicVariant.equals("jx") && GameScreen.gameWorld.teacherStep < 6 && super.getState(id) != 1)
                        {
                          super.setAction(id, 1, 0);
                        }
                        if(GameScreen.gameWorld.grabbedIndex != id)
                        {
                          // A nonzero delay counts up each frame while not grabbed. Past 60 the
                          // entity is removed and a type 102 effect appears, so delay 1 means
                          // removal 60 frames later.
                          if(getDelay(id) != 0)
                          {
                            setDelay(id, getDelay(id) + 1);
                            if(getDelay(id) > 60)
                            {
                              setDelay(id, 0);
                              super.remove(id, true);
                              GameScreen.effectSprites.spawn(super.getX(id), super.getY(id), (short)102, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                            }
                          }
                          else if(super.getType(id) != 301 && super.getType(id) != 305)
                          {
                            if(super.getType(id) == 307)
                            {
                              // Type 307's stage wraps 1..500 and then back to 0. think makes its
                              // fixed choices from 200 on, so about 301 of every 501 frames use
                              // them.
                              setStage(id, getStage(id) + 1);
                              if(getStage(id) > 500)
                              {
                                setStage(id, 0);
                              }
                              // step is a 100-frame cooldown: once 1 it counts up and clears after
                              // passing 100.
                              if(getStep(id) != 0)
                              {
                                setStep(id, getStep(id) + 1);
                              }
                              if(getStep(id) > 100)
                              {
                                setStep(id, 0);
                              }
                              if((super.getState(id) == 1 || super.getState(id) == 21) && getStep(id) == 0)
                              {
                                // Out of cooldown in state 1 or 21, a hero within 80 px
                                // horizontally and with feet within 20 px of its own starts the
                                // cooldown and makes it face the hero.
                                if(selfX - 80 < playerX && selfX + selfW + 80 > playerX && selfY + selfH + 20 > playerFeet && selfY + selfH - 20 < playerFeet && getStep(id) == 0)
                                {
                                  setStep(id, 1);
                                  if(super.getX(id) > GameScreen.gameWorld.getX(0))
                                  {
                                    super.setFacing(id, true);
                                  }
                                  else
                                  {
                                    super.setFacing(id, false);
                                  }
                                }
                                if(getStep(id) == 1)
                                {
                                  // It then attacks with 1 chance in 5 (action 5 from state 1, 6
                                  // from state 21), otherwise it takes action 0 or 4.
                                  if(randomBelow(5) == 0)
                                  {
                                    if(super.getState(id) == 1)
                                    {
                                      super.setAction(id, 5, 0);
                                    }
                                    else if(super.getState(id) == 21)
                                    {
                                      super.setAction(id, 6, 0);
                                    }
                                  }
                                  else if(super.getState(id) == 1)
                                  {
                                    super.setAction(id, 0, 0);
                                  }
                                  else if(super.getState(id) == 21)
                                  {
                                    super.setAction(id, 4, 0);
                                  }
                                }
                              }
                              // While stunned (states 15 and 16) and touched with nothing grabbed,
                              // it becomes gameWorld.catchableIndex. Leaving those states clears
                              // the field only if it still points here.
                              if((super.getState(id) == 15 || super.getState(id) == 16) && GameHelper.isOverlapping(this, id) && GameScreen.gameWorld.grabbedIndex == -1)
                              {
                                GameScreen.gameWorld.catchableIndex = (short)id;
                              }
                              if(super.getState(id) != 15 && super.getState(id) != 16 && id == GameScreen.gameWorld.catchableIndex)
                              {
                                GameScreen.gameWorld.catchableIndex = -1;
                              }
                            }
                          }
                          else
                          {
                            if(super.getState(id) == 0)
                            {
                              // Type 301 in state 0 attacks (action 2) a hero within 30 px
                              // horizontally and inside a 20 px band around its box. Between 30
                              // and 60 px it only turns to face the hero and takes action 3.
                              if(super.getType(id) == 301)
                              {
                                if(selfX - 30 < playerX && selfX + selfW + 30 > playerX && selfY + selfH + 20 > playerFeet && selfY - 20 < playerFeet)
                                {
                                  super.setAction(id, 2, 0);
                                  if(super.getX(id) > GameScreen.gameWorld.getX(0))
                                  {
                                    super.setFacing(id, true);
                                  }
                                  else
                                  {
                                    super.setFacing(id, false);
                                  }
                                }
                                else if(selfX - 60 < playerX && selfX + selfW + 60 > playerX && selfY + selfH + 20 > playerFeet && selfY - 20 < playerFeet)
                                {
                                  if(super.getX(id) > GameScreen.gameWorld.getX(0))
                                  {
                                    super.setFacing(id, true);
                                  }
                                  else
                                  {
                                    super.setFacing(id, false);
                                  }
                                  super.setAction(id, 3, 0);
                                }
                              }
                              else if(super.getType(id) == 305 && selfX - 40 < playerX && selfX + selfW + 40 > playerX && selfY + selfH + 20 > playerFeet && selfY - 20 < playerFeet)
                              {
                                // Type 305 reacts within 40 px. Action 3 is used when the tiles at
                                // mid-height on both sides of its box are not 2; with tile 2 on
                                // either side it takes action 2.
                                if(com.action.BackgroundRenderer.tileAt(super.getX(id) + super.getOffsetX(id), super.getY(id) + super.getOffsetY(id) + super.getBoxH(id) / 2) != 2 && com.action.BackgroundRenderer.tileAt(super.getX(id) + super.getOffsetX(id) + super.getBoxW(id), super.getY(id) + super.getOffsetY(id) + super.getBoxH(id) / 2) != 2)
                                {
                                  super.setAction(id, 3, 0);
                                }
                                else
                                {
                                  super.setAction(id, 2, 0);
                                }
                                if(super.getX(id) > GameScreen.gameWorld.getX(0))
                                {
                                  super.setFacing(id, true);
                                }
                                else
                                {
                                  super.setFacing(id, false);
                                }
                              }
                            }
                            else if(super.getState(id) == 7 && GameHelper.isOverlapping(this, id) && GameScreen.gameWorld.grabbedIndex == -1)
                            {
                              GameScreen.gameWorld.catchableIndex = (short)id;
                            }
                            if(super.getState(id) != 7 && id == GameScreen.gameWorld.catchableIndex)
                            {
                              GameScreen.gameWorld.catchableIndex = -1;
                            }
                          }
                          // A catchable entity is released once the hero is neither catching nor
                          // riding and no longer touches it.
                          if(GameScreen.gameWorld.catchableIndex == id && GameScreen.gameWorld.getState(0) != GameScreen.gameWorld.actionCatch && GameScreen.gameWorld.getState(0) != GameScreen.gameWorld.stateRide && !GameHelper.isOverlapping(this, id))
                          {
                            GameScreen.gameWorld.catchableIndex = -1;
                          }
                        }
                        else
                        {
                          // Only the grabbed entity reaches here. Its timer is cleared, and the
                          // shot spawns in the stunned-overlay check on type 52 rely on that.
                          setTimer(id, 0);
                        }
                        if(super.getType(id) == 307)
                        {
                          // Type 307 counts frames in each attack state and fires a type 424 on
                          // the second. States 0, 5, 7 and 12 put it 36 px ahead and 13 px above
                          // its Y; 4, 6, 11 and 13 put it 39 px ahead and 8 px above.
                          setAttackCount(id, getAttackCount(id) + 1);
                          if(super.getState(id) == 0)
                          {
                            if(getAttackCount(id) == 2)
                            {
                              if(super.isFacingLeft(id))
                              {
                                GameScreen.effectSprites.spawn(super.getX(id) - 36, super.getY(id) - 13, (short)424, (byte)0, (byte)0, true, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                              else
                              {
                                GameScreen.effectSprites.spawn(super.getX(id) + 36, super.getY(id) - 13, (short)424, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                            }
                          }
                          else if(super.getState(id) == 7)
                          {
                            if(getAttackCount(id) == 2)
                            {
                              if(super.isFacingLeft(id))
                              {
                                // States 7, 12, 11 and 13 spawn the shot into gameWorld instead of
                                // effectSprites; the other attack states spawn into effectSprites.
                                GameScreen.gameWorld.spawn(super.getX(id) - 36, super.getY(id) - 13, (short)424, (byte)0, (byte)0, true, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                              else
                              {
                                GameScreen.gameWorld.spawn(super.getX(id) + 36, super.getY(id) - 13, (short)424, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                            }
                          }
                          else if(super.getState(id) == 5)
                          {
                            if(getAttackCount(id) == 2)
                            {
                              if(super.isFacingLeft(id))
                              {
                                GameScreen.effectSprites.spawn(super.getX(id) - 36, super.getY(id) - 13, (short)424, (byte)0, (byte)0, true, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                              else
                              {
                                GameScreen.effectSprites.spawn(super.getX(id) + 36, super.getY(id) - 13, (short)424, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                            }
                          }
                          else if(super.getState(id) == 12)
                          {
                            if(getAttackCount(id) == 2)
                            {
                              if(super.isFacingLeft(id))
                              {
                                GameScreen.gameWorld.spawn(super.getX(id) - 36, super.getY(id) - 13, (short)424, (byte)0, (byte)0, true, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                              else
                              {
                                GameScreen.gameWorld.spawn(super.getX(id) + 36, super.getY(id) - 13, (short)424, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                            }
                          }
                          else if(super.getState(id) == 4)
                          {
                            if(getAttackCount(id) == 2)
                            {
                              if(super.isFacingLeft(id))
                              {
                                GameScreen.effectSprites.spawn(super.getX(id) - 39, super.getY(id) - 8, (short)424, (byte)0, (byte)0, true, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                              else
                              {
                                GameScreen.effectSprites.spawn(super.getX(id) + 39, super.getY(id) - 8, (short)424, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                            }
                          }
                          else if(super.getState(id) == 11)
                          {
                            if(getAttackCount(id) == 2)
                            {
                              if(super.isFacingLeft(id))
                              {
                                GameScreen.gameWorld.spawn(super.getX(id) - 39, super.getY(id) - 8, (short)424, (byte)0, (byte)0, true, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                              else
                              {
                                GameScreen.gameWorld.spawn(super.getX(id) + 39, super.getY(id) - 8, (short)424, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                            }
                          }
                          else if(super.getState(id) == 6)
                          {
                            if(getAttackCount(id) == 2)
                            {
                              if(super.isFacingLeft(id))
                              {
                                GameScreen.effectSprites.spawn(super.getX(id) - 39, super.getY(id) - 8, (short)424, (byte)0, (byte)0, true, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                              else
                              {
                                GameScreen.effectSprites.spawn(super.getX(id) + 39, super.getY(id) - 8, (short)424, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                            }
                          }
                          else if(super.getState(id) == 13)
                          {
                            if(getAttackCount(id) == 2)
                            {
                              if(super.isFacingLeft(id))
                              {
                                GameScreen.gameWorld.spawn(super.getX(id) - 39, super.getY(id) - 8, (short)424, (byte)0, (byte)0, true, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                              else
                              {
                                GameScreen.gameWorld.spawn(super.getX(id) + 39, super.getY(id) - 8, (short)424, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                            }
                          }
                          else
                          {
                            // Any non-attack state resets the counter so the next attack fires on
                            // its second frame again.
                            setAttackCount(id, 0);
                          }
                        }
                        else if(super.getType(id) == 306)
                        {
                          setAttackCount(id, getAttackCount(id) + 1);
                          if(super.getState(id) == 5)
                          {
                            if(getAttackCount(id) == 2)
                            {
                              if(super.isFacingLeft(id))
                              {
                                GameScreen.effectSprites.spawn(super.getX(id) - 39, selfY + selfH / 2, (short)425, (byte)0, (byte)0, true, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                              else
                              {
                                GameScreen.effectSprites.spawn(super.getX(id) + 39, selfY + selfH / 2, (short)425, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                            }
                          }
                          else if(super.getState(id) == 11)
                          {
                            if(getAttackCount(id) == 2)
                            {
                              if(super.isFacingLeft(id))
                              {
                                GameScreen.gameWorld.spawn(super.getX(id) - 39, selfY + selfH / 2, (short)425, (byte)0, (byte)0, true, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                              else
                              {
                                GameScreen.gameWorld.spawn(super.getX(id) + 39, selfY + selfH / 2, (short)425, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                            }
                          }
                          else
                          {
                            setAttackCount(id, 0);
                          }
                        }
                        else if(super.getType(id) == 302)
                        {
                          setAttackCount(id, getAttackCount(id) + 1);
                          if(super.getState(id) == 2)
                          {
                            if(getAttackCount(id) == 2)
                            {
                              if(super.isFacingLeft(id))
                              {
                                GameScreen.effectSprites.spawn(super.getX(id) - 39, selfY + selfH / 2, (short)425, (byte)0, (byte)0, true, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                              else
                              {
                                GameScreen.effectSprites.spawn(super.getX(id) + 39, selfY + selfH / 2, (short)425, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                            }
                          }
                          else if(super.getState(id) == 6)
                          {
                            if(getAttackCount(id) == 2)
                            {
                              if(super.isFacingLeft(id))
                              {
                                GameScreen.gameWorld.spawn(super.getX(id) - 39, selfY + selfH / 2, (short)425, (byte)0, (byte)0, true, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                              else
                              {
                                GameScreen.gameWorld.spawn(super.getX(id) + 39, selfY + selfH / 2, (short)425, (byte)0, (byte)0, false, String.valueOf(GameHelper.getShortCell(getLevel(id), 3)), (byte)0, (byte)0, (byte)0);
                              }
                            }
                          }
                          else
                          {
                            setAttackCount(id, 0);
                          }
                        }
                        // While a puzzle or mission is shown, stunned 307 (states 15 and 16) and
                        // stunned 301 or 305 (state 7) re-apply their current action at frame 0
                        // each frame.
                        if(GameScreen.gameWorld.puzzleActive || GameScreen.mission.showing)
                        {
                          if(super.getType(id) != 301 && super.getType(id) != 305)
                          {
                            if(super.getType(id) == 307 && (super.getState(id) == 15 || super.getState(id) == 16))
                            {
                              super.setAction(id, super.getState(id), 0);
                            }
                          }
                          else if(super.getState(id) == 7)
                          {
                            super.setAction(id, 7, 0);
                          }
                        }
                      }
                    }
                    else if(GameHelper.isOverlapping(this, id))
                    {
                      // Types 427 and 422 deal their label's damage and vanish on touching the
                      // hero, or just vanish on a ceiling.
                      GameScreen.gameWorld.takeDamage(Integer.parseInt(super.getLabel(id)));
                      super.remove(id, true);
                    }
                    else if(hitsLeftTop(id) || hitsRightTop(id))
                    {
                      super.remove(id, true);
                    }
                  }
                }
                else
                {
                  // Types 101 and 52 follow a stunned entity. Their timer stops while a mission
                  // overlay is showing and runs when mission is null; they take no action for the
                  // first 2 frames.
                  if(GameScreen.mission == null || GameScreen.mission != null && !GameScreen.mission.showing)
                  {
                    setTimer(id, getTimer(id) + 1);
                  }
                  if(getTimer(id) < 3)
                  {
                    return;
                  }
                  // The label holds the followed entity's index, written by String.valueOf(id)
                  // when it was stunned, and is looked up in GameScreen.npcSprites.
                  int ownerId = Integer.parseInt(super.getLabel(id));
                  // They are removed once that entity recovers or is hidden. Recovery means a 301
                  // or 305 out of state 7 with its timer at 0, a 307 out of 15 and 16, or a 302,
                  // 303, 304 or 306 out of state 1.
                  if(GameScreen.npcSprites.getType(ownerId) != 301 && GameScreen.npcSprites.getType(ownerId) != 305)
                  {
                    if(GameScreen.npcSprites.getType(ownerId) == 307)
                    {
                      if(GameScreen.npcSprites.getState(ownerId) != 15 && GameScreen.npcSprites.getState(ownerId) != 16 || GameScreen.npcSprites.isHidden(ownerId))
                      {
                        super.remove(id, true);
                      }
                    }
                    else if(GameScreen.npcSprites.getType(ownerId) != 303 && GameScreen.npcSprites.getType(ownerId) != 302 && GameScreen.npcSprites.getType(ownerId) != 304)
                    {
                      if(GameScreen.npcSprites.getType(ownerId) == 306 && GameScreen.npcSprites.getState(ownerId) != 1)
                      {
                        super.remove(id, true);
                      }
                    }
                    else if(GameScreen.npcSprites.getState(ownerId) != 1)
                    {
                      super.remove(id, true);
                    }
                  }
                  else if(GameScreen.npcSprites.getState(ownerId) != 7 && GameScreen.npcSprites.getTimer(ownerId) == 0 || GameScreen.npcSprites.isHidden(ownerId))
                  {
                    super.remove(id, true);
                  }
                  if(GameScreen.npcSprites.isHidden(ownerId))
                  {
                    super.remove(id, true);
                  }
                }
              }
              else
              {
                // Types 55 and 10 in state 0 break (action 1) when hit while a type 301 is
                // grabbed, dropping a type 50 labelled 1 to 5.
                if(super.getState(id) == 0 && GameHelper.heroHitDamage(this, id) > 0 && GameScreen.gameWorld.grabbedIndex != -1 && GameScreen.npcSprites.getType(GameScreen.gameWorld.grabbedIndex) == 301)
                {
                  super.setAction(id, 1, 0);
                  GameScreen.effectSprites.spawn(super.getX(id), super.getY(id), (short)50, (byte)0, (byte)0, false, String.valueOf(randomBelow(5) + 1), (byte)1, (byte)0, (byte)0);
                  return;
                }
                if(super.getState(id) == 0)
                {
                  // Unsupported, they fall 8 px per frame; the checks below apply only once they
                  // are grounded.
                  if(!hitsLeftBottom(id) && !hitsRightBottom(id))
                  {
                    super.setPosition(id, super.getX(id), super.getY(id) + 8);
                  }
                  else if(GameScreen.gameWorld.grabbedIndex == -1)
                  {
                    if(GameHelper.isOverlapping(this, id))
                    {
                      // Feet above the block's top plus 10 px: the hero stands on it, placed the
                      // same way as on type 5, but not carried.
                      if(GameScreen.gameWorld.getY(0) + GameScreen.gameWorld.getOffsetY(0) + GameScreen.gameWorld.getBoxH(0) < super.getY(id) + super.getOffsetY(id) + 10)
                      {
                        if(GameScreen.gameWorld.getSpeedY(0) > 0)
                        {
                          GameScreen.gameWorld.setAction(0, GameScreen.gameWorld.stateStand, 0);
                        }
                        if(GameScreen.gameWorld.getSpeedY(0) >= 0)
                        {
                          GameScreen.gameWorld.setPosition(0, GameScreen.gameWorld.getX(0), super.getY(id) + super.getOffsetY(id) + 1 - GameScreen.gameWorld.getBoxH(0) - GameScreen.gameWorld.getOffsetY(0));
                        }
                        GameScreen.gameWorld.platform = (short)id;
                      }
                      else
                      {
                        if(GameScreen.gameWorld.platform == id)
                        {
                          GameScreen.gameWorld.platform = -1;
                        }
                        // Walking into the block's near side switches the hero to statePush. While
                        // pushing, the block moves to sit against the hero's front edge,
                        // overlapping it by 1 px. If the block's top corner on that side is
                        // blocked, the hero is held against the block instead.
                        if(GameScreen.gameWorld.getX(0) < super.getX(id) && !GameScreen.gameWorld.isFacingLeft(0) || GameScreen.gameWorld.getX(0) > super.getX(id) && GameScreen.gameWorld.isFacingLeft(0))
                        {
                          if(GameScreen.gameWorld.getState(0) == GameScreen.gameWorld.stateWalk)
                          {
                            GameScreen.gameWorld.setAction(0, GameScreen.gameWorld.statePush, 0);
                          }
                          else if(GameScreen.gameWorld.getState(0) == GameScreen.gameWorld.statePush)
                          {
                            if(GameScreen.gameWorld.isFacingLeft(0))
                            {
                              if(!hitsLeftTop(id))
                              {
                                super.setPosition(id, GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getOffsetX(0) - super.getBoxW(id) - super.getOffsetX(id) + 1, super.getY(id));
                              }
                              else
                              {
                                GameScreen.gameWorld.setPosition(0, super.getX(id) + super.getOffsetX(id) + super.getBoxW(id) - GameScreen.gameWorld.getOffsetX(0) - 1, GameScreen.gameWorld.getY(0));
                              }
                            }
                            else if(!hitsRightTop(id))
                            {
                              super.setPosition(id, GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getOffsetX(0) + GameScreen.gameWorld.getBoxW(0) - super.getOffsetX(id) - 1, super.getY(id));
                            }
                            else
                            {
                              GameScreen.gameWorld.setPosition(0, super.getX(id) + super.getOffsetX(id) - GameScreen.gameWorld.getBoxW(0) - GameScreen.gameWorld.getOffsetX(0) + 1, GameScreen.gameWorld.getY(0));
                            }
                          }
                          else if(GameScreen.gameWorld.isFacingLeft(0))
                          {
                            // Any other state moves the hero back so its box overlaps the block by
                            // 1 px on the near side.
                            GameScreen.gameWorld.setPosition(0, super.getX(id) + super.getOffsetX(id) + super.getBoxW(id) - GameScreen.gameWorld.getOffsetX(0) - 1, GameScreen.gameWorld.getY(0));
                          }
                          else
                          {
                            GameScreen.gameWorld.setPosition(0, super.getX(id) + super.getOffsetX(id) - GameScreen.gameWorld.getBoxW(0) - GameScreen.gameWorld.getOffsetX(0) + 1, GameScreen.gameWorld.getY(0));
                          }
                        }
                      }
                      // stage holds the block's own id while touched. On the frame contact ends, a
                      // hero still pushing is set back to stateStand, and a platform that still
                      // points here is cleared.
                      setStage(id, id);
                    }
                    else
                    {
                      if(getStage(id) == id && GameScreen.gameWorld.getState(0) == GameScreen.gameWorld.statePush)
                      {
                        GameScreen.gameWorld.setAction(0, GameScreen.gameWorld.stateStand, 0);
                      }
                      if(GameScreen.gameWorld.platform == id)
                      {
                        GameScreen.gameWorld.platform = -1;
                      }
                      setStage(id, -1);
                    }
                  }
                  else if(GameHelper.entitiesOverlap(GameScreen.npcSprites, GameScreen.gameWorld.grabbedIndex, this, id))
                  {
                    // A grabbed entity can stand on the block, or is stepped back by its own speed
                    // when moving into it.
                    if(GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getOffsetY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getBoxH(GameScreen.gameWorld.grabbedIndex) < super.getY(id) + super.getOffsetY(id) + 10)
                    {
                      GameScreen.gameWorld.platform = (short)id;
                    }
                    else
                    {
                      if(GameScreen.gameWorld.platform == id)
                      {
                        GameScreen.gameWorld.platform = -1;
                      }
                      if(GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) < super.getX(id) && !GameScreen.npcSprites.isFacingLeft(GameScreen.gameWorld.grabbedIndex) || GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) > super.getX(id) && GameScreen.npcSprites.isFacingLeft(GameScreen.gameWorld.grabbedIndex))
                      {
                        GameScreen.npcSprites.setPosition(GameScreen.gameWorld.grabbedIndex, GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) - GameScreen.npcSprites.getSpeedX(GameScreen.gameWorld.grabbedIndex), GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex));
                      }
                    }
                  }
                  else if(GameScreen.gameWorld.platform == id)
                  {
                    GameScreen.gameWorld.platform = -1;
                  }
                }
              }
            }
            else if(GameHelper.isOverlapping(this, id))
            {
              // Types 110 and 111 are damage digits; see the else branch at the end of this chain.
              GameScreen.gameWorld.takeDamage(20);
            }
          }
        }
      }
    }
    else
    {
      // Damage digits rise 1 px per frame and are removed at frame 10.
      setTimer(id, getTimer(id) + 1);
      if(getTimer(id) == 10)
      {
        super.remove(id, true);
      }
      super.setPosition(id, super.getX(id), super.getY(id) - 1);
    }
    // Projectile types 420–499 and 501 commit here and skip the damage and collision tail.
    if(super.getType(id) >= 420 && super.getType(id) < 500 || super.getType(id) == 501)
    {
      super.commit(id);
      return;
    }
    // Only types above 300 take part in the tail; other types just commit.
    if(super.getType(id) != 113 && (super.getType(id) < 420 || super.getType(id) >= 500))
    {
      if(super.getType(id) > 300)
      {
        // heroHitDamage is what the hero's attack does to this entity this frame. Type 402 in
        // state 3 ignores it.
        byte damage = GameHelper.heroHitDamage(this, id);
        if(super.getType(id) == 402 && super.getState(id) == 3)
        {
          damage = 0;
        }
        // Damage applies to types 301–399 other than the grabbed entity and to 401–419, once per
        // contact. The latch opens again only on a frame with no damage.
        if((super.getType(id) > 300 && super.getType(id) < 400 && GameScreen.gameWorld.grabbedIndex != id || super.getType(id) > 400 && super.getType(id) < 420 || super.getType(id) == 500) && damage > 0 && getCounter(id) == 0)
        {
          setCounter(id, 1);
          int shownDamage = damage;
          setBarTimer(id, 1);
          // Some states take no health loss yet still latch and flash the bar: 401 in state 2, 303
          // outside state 4, and 304 outside states 3 and 5.
          if(super.getType(id) == 401 && super.getState(id) == 2 || super.getType(id) == 303 && super.getState(id) != 4 || super.getType(id) == 304 && super.getState(id) != 5 && super.getState(id) != 3)
          {
            shownDamage = 0;
          }
          if(shownDamage > 0)
          {
            int digitType = 110;
            int digitSpacing = 9;
            // occasional critical hit with larger digits
            if(random.nextInt() % 10 == 0)
            {
              digitType = 111;
              digitSpacing = 19;
              // The critical case adds 0 to damage - 1 extra, so a hit of 12 becomes 12..23.
              shownDamage += Math.abs(random.nextInt()) % shownDamage;
            }
            setHealth(id, getHealth(id) - shownDamage);
            // One digit sprite per decimal digit, with the digit as the last argument, spaced 9 px
            // (or 19 px for critical digits). A hit of 105 shows 1, 0 and 5 at X, X+9 and X+18.
            for(int digit = 0; digit < String.valueOf(shownDamage).length(); digit++)
            {
              GameScreen.effectSprites.spawn(super.getX(id) + digit * digitSpacing, super.getY(id) + super.getOffsetY(id), (short)digitType, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)Integer.parseInt(String.valueOf(shownDamage).substring(digit, digit + 1)));
            }
          }
          // Below a quarter of maximum health, types 301–399 may be stunned. A type 307 not
          // already in 15 or 16 takes action 16 in the air and 15 on the ground; 301 and 305 take
          // action 7. Other types in this range are not stunned.
          if(super.getType(id) > 300 && super.getType(id) < 400 && getHealth(id) < GameHelper.getShortCell(getLevel(id), 2) / 4)
          {
            int stunned = 0;
            if(super.getType(id) != 301 && super.getType(id) != 305)
            {
              if(super.getType(id) == 307 && super.getState(id) != 15 && super.getState(id) != 16)
              {
                if(!hitsLeftBottom(id) && !hitsRightBottom(id) || super.getState(id) == 15)
                {
                  if(!hitsLeftBottom(id) && !hitsRightBottom(id) && super.getState(id) != 16)
                  {
                    super.setAction(id, 16, 0);
                  }
                }
                else
                {
                  super.setAction(id, 15, 0);
                }
                stunned = 1;
              }
            }
            else if(super.getState(id) != 7)
            {
              super.setAction(id, 7, 0);
              stunned = 1;
            }
            if(stunned == 1)
            {
              // With "jx" at teacher step 6 and no mission showing, the first stun queues
              // "teacher6".
              if(GameHelper.musicVariant.equals("jx") && GameScreen.gameWorld.teacherStep == 6 && !GameScreen.mission.showing)
              {
                GameScreen.mission.script.addScriptByName("teacher6");
              }
              // A stun adds a type 52 and a type 101 labelled with this entity's index. They
              // follow it and show the countdown bar until it recovers.
              GameScreen.effectSprites.spawn(super.getX(id), super.getY(id) + super.getOffsetY(id) + super.getBoxH(id) / 2, (short)52, (byte)0, (byte)0, false, String.valueOf(id), (byte)0, (byte)0, (byte)0);
              GameScreen.effectSprites.spawn(super.getX(id), super.getY(id) + super.getOffsetY(id), (short)101, (byte)0, (byte)0, false, String.valueOf(id), (byte)0, (byte)0, (byte)0);
            }
          }
          if(getHealth(id) <= 0)
          {
            // A dead type 407 only switches to state 5 and returns; think records and removes it
            // there.
            if(super.getType(id) == 407 && super.getState(id) != 5)
            {
              super.setAction(id, 5, 0);
            }
            if(super.getType(id) == 407 && super.getState(id) == 5)
            {
              return;
            }
            if(super.getType(id) != 407)
            {
              super.remove(id, true);
            }
            // Types 401–419 drop a type 50 when randomBelow(100) is below 20, 20 times in 100.
            if(super.getType(id) > 400 && super.getType(id) < 420 && randomBelow(100) < 20)
            {
              GameScreen.npcSprites.spawn(super.getX(id), super.getY(id), (short)50, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
            }
            GameScreen.effectSprites.spawn(super.getX(id), super.getY(id), (short)102, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
            // Types 306, 304 and 303 each own a fixed collectibles row (7, 11 and 3). The taken
            // flag in column 2 is set and counted only the first time; a type 116 carrying the
            // column 1 value is dropped every time, and bossDefeatTimer starts.
            if(super.getType(id) == 306)
            {
              if(GameScreen.gameWorld.collectibles[7][2] == 0)
              {
                GameScreen.gameWorld.collectibles[7][2] = 1;
                GameScreen.gameWorld.collectedCount++;
              }
              GameScreen.npcSprites.spawn(super.getX(id), super.getY(id) - 5, (short)116, (byte)0, (byte)0, false, "", (byte)0, (byte)0, GameScreen.gameWorld.collectibles[7][1]);
              super.remove(id, true);
              GameScreen.gameWorld.bossDefeatTimer = 1;
            }
            else if(super.getType(id) == 304)
            {
              if(GameScreen.gameWorld.collectibles[11][2] == 0)
              {
                GameScreen.gameWorld.collectibles[11][2] = 1;
                GameScreen.gameWorld.collectedCount++;
              }
              GameScreen.npcSprites.spawn(super.getX(id), super.getY(id) - 5, (short)116, (byte)0, (byte)0, false, "", (byte)0, (byte)0, GameScreen.gameWorld.collectibles[11][1]);
              super.remove(id, true);
              GameScreen.gameWorld.bossDefeatTimer = 1;
            }
            else if(super.getType(id) == 303)
            {
              if(GameScreen.gameWorld.collectibles[3][2] == 0)
              {
                GameScreen.gameWorld.collectibles[3][2] = 1;
                GameScreen.gameWorld.collectedCount++;
              }
              GameScreen.npcSprites.spawn(super.getX(id), super.getY(id) - 5, (short)116, (byte)0, (byte)0, false, "", (byte)0, (byte)0, GameScreen.gameWorld.collectibles[3][1]);
              super.remove(id, true);
              GameScreen.gameWorld.bossDefeatTimer = 1;
            }
            else if(super.getType(id) > 300 && super.getType(id) < 420)
            {
              if(GameHelper.musicVariant.equals("jx") && super.getType(id) == 301)
              {
                GameScreen.mission.script.addScriptByName("teacher20");
              }
              // Other types 301–419 are recorded in the first free defeatedEnemies slot, like the
              // type 407 path in think.
              for(int slot = 0; slot < GameScreen.gameWorld.defeatedEnemies.length; slot++)
              {
                if(GameScreen.gameWorld.defeatedEnemies[slot][0] == -1)
                {
                  GameScreen.gameWorld.defeatedEnemies[slot][0] = super.getType(id);
                  GameScreen.gameWorld.defeatedEnemies[slot][1] = (short)super.getZid(id);
                  GameScreen.gameWorld.defeatedEnemies[slot][2] = getOriginX(id);
                  GameScreen.gameWorld.defeatedEnemies[slot][3] = getOriginY(id);
                  GameScreen.gameWorld.defeatedEnemies[slot][4] = 0;
                  if(super.getListId() == 0)
                  {
                    GameScreen.gameWorld.defeatedEnemies[slot][5] = 0;
                    break;
                  }
                  GameScreen.gameWorld.defeatedEnemies[slot][5] = 1;
                  break;
                }
              }
            }
          }
          // After a hit most types turn toward the hero. 303, 304, 306 and 500 keep their facing.
          if(super.getType(id) != 303 && super.getType(id) != 304 && super.getType(id) != 306 && super.getType(id) != 500)
          {
            if(super.getX(id) < GameScreen.gameWorld.getX(0))
            {
              super.setFacing(id, false);
            }
            else
            {
              super.setFacing(id, true);
            }
          }
          // The hit spark, placed by the same overlap rule as for type 500. Facing right, not
          // grabbed, with the attack box's left edge at 140 and its own box's at 130, the spark
          // appears at X 140 and 20 px above the hero's Y.
          if(GameScreen.gameWorld.grabbedIndex == -1 || GameScreen.gameWorld.grabbedIndex != -1 && GameScreen.npcSprites.getType(GameScreen.gameWorld.grabbedIndex) != 307)
          {
            int hitX = 0;
            int hitY = 0;
            if(!super.isFacingLeft(id))
            {
              if(GameScreen.gameWorld.grabbedIndex == -1)
              {
                if(GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getSpawnX(0) > super.getX(id) + super.getOffsetX(id))
                {
                  hitX = GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getSpawnX(0);
                }
                else
                {
                  hitX = super.getX(id) + super.getOffsetX(id);
                }
                hitY = GameScreen.gameWorld.getY(0);
              }
              else
              {
                if(GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnX(GameScreen.gameWorld.grabbedIndex) > super.getX(id) + super.getOffsetX(id))
                {
                  hitX = GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnX(GameScreen.gameWorld.grabbedIndex);
                }
                else
                {
                  hitX = super.getX(id) + super.getOffsetX(id);
                }
                if(GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnY(GameScreen.gameWorld.grabbedIndex) > super.getY(id) + super.getOffsetY(id))
                {
                  hitY = GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnY(GameScreen.gameWorld.grabbedIndex);
                }
                else
                {
                  hitY = super.getY(id) + super.getOffsetY(id);
                }
              }
            }
            else if(super.isFacingLeft(id))
            {
              if(GameScreen.gameWorld.grabbedIndex == -1)
              {
                if(GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getSpawnX(0) + GameScreen.gameWorld.getSpawnW(0) < super.getX(id) + super.getOffsetX(id) + super.getBoxW(id))
                {
                  hitX = GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getSpawnX(0) + GameScreen.gameWorld.getSpawnW(0);
                }
                else
                {
                  hitX = super.getX(id) + super.getOffsetX(id) + super.getBoxW(id);
                }
                hitY = GameScreen.gameWorld.getY(0);
              }
              else
              {
                if(GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnW(GameScreen.gameWorld.grabbedIndex) < super.getX(id) + super.getOffsetX(id) + super.getBoxW(id))
                {
                  hitX = GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnW(GameScreen.gameWorld.grabbedIndex);
                }
                else
                {
                  hitX = super.getX(id) + super.getOffsetX(id) + super.getBoxW(id);
                }
                if(GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnH(GameScreen.gameWorld.grabbedIndex) < super.getY(id) + super.getOffsetY(id) + super.getBoxH(id))
                {
                  hitY = GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnH(GameScreen.gameWorld.grabbedIndex);
                }
                else
                {
                  hitY = super.getY(id) + super.getOffsetY(id) + super.getBoxH(id);
                }
              }
            }
            if(GameScreen.gameWorld.isFacingLeft(0))
            {
              GameScreen.effectSprites.spawn(hitX, hitY - 20, (short)112, (byte)0, (byte)0, GameScreen.gameWorld.isFacingLeft(0), "", (byte)0, (byte)0, (byte)0);
            }
            else
            {
              GameScreen.effectSprites.spawn(hitX, hitY - 20, (short)112, (byte)0, (byte)0, GameScreen.gameWorld.isFacingLeft(0), "", (byte)0, (byte)0, (byte)0);
            }
          }
        }
        else if(damage == 0)
        {
          setCounter(id, 0);
        }
        // Its own attack box hitting the hero costs the hero the row's attack value once. step
        // stays -1 until contact ends, which prevents damage every frame.
        if(GameHelper.attackHitsHero(this, id) && getStep(id) == 0)
        {
          GameScreen.gameWorld.takeDamage(GameHelper.getShortCell(getLevel(id), 3));
          setStep(id, -1);
        }
        else if(!GameHelper.attackHitsHero(this, id) && getStep(id) == -1)
        {
          setStep(id, 0);
        }
        // Ground walkers (all types above 300 below 420 except 305–307 and 405–408, 411) turn at
        // ledges and walls. If the left foot stands with no wall on the left but the right foot
        // has no ground or hits a wall, it turns left and undoes a rightward step. In the opposite
        // case it turns right.
        if(super.getType(id) != 405 && super.getType(id) != 407 && super.getType(id) != 406 && super.getType(id) != 411 && super.getType(id) != 408 && super.getType(id) != 305 && super.getType(id) != 307 && super.getType(id) != 306 && super.getType(id) < 420)
        {
          if(hitsLeftBottom(id) && !hitsLeftTop(id) && !hitsLeftLower(id))
          {
            if(!hitsRightBottom(id) || hitsRightTop(id) || hitsRightLower(id))
            {
              // A grabbed 301–399 keeps its facing; only the step is undone.
              if((super.getType(id) < 300 || super.getType(id) > 400 || super.getType(id) > 300 && super.getType(id) < 400 && id != GameScreen.gameWorld.grabbedIndex) && !super.isFacingLeft(id))
              {
                super.setFacing(id, true);
              }
              if(super.getSpeedX(id) > 0)
              {
                super.setPosition(id, super.getX(id) - super.getSpeedX(id), super.getY(id));
              }
            }
          }
          else
          {
            if((super.getType(id) < 300 || super.getType(id) > 400 || super.getType(id) > 300 && super.getType(id) < 400 && id != GameScreen.gameWorld.grabbedIndex) && super.isFacingLeft(id))
            {
              super.setFacing(id, false);
            }
            if(super.getSpeedX(id) < 0)
            {
              super.setPosition(id, super.getX(id) - super.getSpeedX(id), super.getY(id));
            }
          }
        }
        else if(super.getType(id) == 405)
        {
          // Types 405, 407 and 411 turn only at walls: a blocked left corner while facing left, or
          // a blocked right corner while facing right. They walk off ledges freely.
          if(!hitsLeftBottom(id) && !hitsLeftTop(id) || !super.isFacingLeft(id))
          {
            if((hitsRightBottom(id) || hitsRightTop(id)) && !super.isFacingLeft(id))
            {
              super.setFacing(id, true);
            }
          }
          else
          {
            super.setFacing(id, false);
          }
        }
        else if(super.getType(id) != 406)
        {
          if(super.getType(id) == 407)
          {
            if(!hitsLeftBottom(id) && !hitsLeftTop(id) || !super.isFacingLeft(id))
            {
              if((hitsRightBottom(id) || hitsRightTop(id)) && !super.isFacingLeft(id))
              {
                super.setFacing(id, true);
              }
            }
            else
            {
              super.setFacing(id, false);
            }
          }
          else if(super.getType(id) == 411)
          {
            if(!hitsLeftBottom(id) && !hitsLeftTop(id) || !super.isFacingLeft(id))
            {
              if((hitsRightBottom(id) || hitsRightTop(id)) && !super.isFacingLeft(id))
              {
                super.setFacing(id, true);
              }
            }
            else
            {
              super.setFacing(id, false);
            }
          }
          else if(super.getType(id) == 408)
          {
            // Type 408 bounces vertically. Meeting a ceiling, or going more than 100 px above its
            // origin while rising, sets stage to 2..9; the floor or 100 px below while falling
            // sets -1 or -2. The vertical step is undone, and the state flip uses stage.
            if(hitsLeftTop(id) && hitsRightTop(id) && super.getSpeedY(id) < 0 || super.getY(id) < getOriginY(id) - 100 && super.getSpeedY(id) < 0 || hitsLeftBottom(id) && hitsRightBottom(id) && super.getSpeedY(id) > 0 || super.getY(id) > getOriginY(id) + 100 && super.getSpeedY(id) > 0)
            {
              if(hitsLeftTop(id) && hitsRightTop(id) && super.getSpeedY(id) < 0 || super.getY(id) < getOriginY(id) - 100 && super.getSpeedY(id) < 0)
              {
                setStage(id, Math.abs(random.nextInt()) % 8 + 2);
              }
              else
              {
                setStage(id, -Math.abs(random.nextInt()) % 2 - 1);
              }
              super.setPosition(id, super.getX(id), super.getY(id) - super.getSpeedY(id));
            }
            // A wall on both corners of the side it is moving toward undoes the horizontal step
            // and turns it around.
            if(hitsLeftTop(id) && hitsLeftBottom(id) && (super.getSpeedX(id) < 0 || super.isFacingLeft(id)) || hitsRightTop(id) && hitsRightBottom(id) && (super.getSpeedX(id) > 0 || !super.isFacingLeft(id)))
            {
              super.setPosition(id, super.getX(id) - super.getSpeedX(id), super.getY(id));
              super.setFacing(id, !super.isFacingLeft(id));
            }
          }
          else if(super.getType(id) == 305)
          {
            // Type 305 counts a non-empty tile (not 0) under a foot as ground as well, so it turns
            // before stepping off onto an empty tile.
            if(!hitsLeftTop(id) && !hitsLeftLower(id) && (hitsLeftBottom(id) || com.action.BackgroundRenderer.tileAt(super.getX(id) + super.getOffsetX(id), super.getY(id) + super.getOffsetY(id) + super.getBoxH(id)) != 0))
            {
              if(hitsRightTop(id) || hitsRightLower(id) || !hitsRightBottom(id) && com.action.BackgroundRenderer.tileAt(super.getX(id) + super.getOffsetX(id) + super.getBoxW(id), super.getY(id) + super.getOffsetY(id) + super.getBoxH(id)) == 0)
              {
                if(id != GameScreen.gameWorld.grabbedIndex && !super.isFacingLeft(id))
                {
                  super.setFacing(id, true);
                }
                if(super.getSpeedX(id) > 0)
                {
                  super.setPosition(id, super.getX(id) - super.getSpeedX(id), super.getY(id));
                }
              }
            }
            else
            {
              if(id != GameScreen.gameWorld.grabbedIndex && super.isFacingLeft(id))
              {
                super.setFacing(id, false);
              }
              if(super.getSpeedX(id) < 0)
              {
                super.setPosition(id, super.getX(id) - super.getSpeedX(id), super.getY(id));
              }
            }
            if(id == GameScreen.gameWorld.grabbedIndex)
            {
              // snap the ridden mount back onto the 16-pixel tile grid
              if(super.getState(id) == 5)
              {
                if(!hitsLeftBottom(id) && !hitsLeftTop(id) || hitsRightBottom(id) || !super.isFacingLeft(id))
                {
                  if((hitsRightBottom(id) || hitsRightTop(id)) && !hitsLeftBottom(id) && !super.isFacingLeft(id))
                  {
                    // Snapping a right-side hit: a box right edge at 135 becomes 135 / 16 × 16 - 1
                    // = 127, just left of the tile it had entered.
                    super.setPosition(id, (super.getX(id) + super.getOffsetX(id) + super.getBoxW(id)) / 16 * 16 - 1 - super.getBoxW(id) - super.getOffsetX(id), super.getY(id));
                  }
                }
                else
                {
                  // Snapping a left-side hit: a box left edge at 130 becomes (130 / 16 + 1) × 16 +
                  // 1 = 145, just right of the tile it had entered.
                  super.setPosition(id, ((super.getX(id) + super.getOffsetX(id)) / 16 + 1) * 16 + 1 - super.getOffsetX(id), super.getY(id));
                }
                if((hitsLeftBottom(id) || hitsRightBottom(id)) && !hitsLeftTop(id) && !hitsRightTop(id))
                {
                  // Landing: a box bottom at 203 becomes 203 / 16 × 16 - 1 = 191, resting just
                  // above the tile boundary.
                  super.setPosition(id, super.getX(id), (super.getY(id) + super.getOffsetY(id) + super.getBoxH(id)) / 16 * 16 - 1 - super.getBoxH(id) - super.getOffsetY(id));
                }
              }
              if(super.getState(id) == 4 || super.getState(id) == 6 || super.getState(id) == 8)
              {
                if(!hitsLeftBottom(id) && !hitsLeftTop(id) || hitsRightBottom(id) || !super.isFacingLeft(id))
                {
                  if((hitsRightBottom(id) || hitsRightTop(id)) && !hitsLeftBottom(id) && !super.isFacingLeft(id))
                  {
                    super.setPosition(id, (super.getX(id) + super.getOffsetX(id) + super.getBoxW(id)) / 16 * 16 - 1 - super.getBoxW(id) - super.getOffsetX(id), super.getY(id));
                  }
                }
                else
                {
                  super.setPosition(id, ((super.getX(id) + super.getOffsetX(id)) / 16 + 1) * 16 + 1 - super.getOffsetX(id), super.getY(id));
                }
                if((hitsLeftBottom(id) || hitsRightBottom(id)) && !hitsLeftTop(id) && !hitsRightTop(id))
                {
                  super.setPosition(id, super.getX(id), (super.getY(id) + super.getOffsetY(id) + super.getBoxH(id)) / 16 * 16 - 1 - super.getBoxH(id) - super.getOffsetY(id));
                }
              }
              // In state 9 a ceiling hit undoes the vertical step; in state 10 a floor hit does.
              // Both states also get the horizontal wall snap.
              if(super.getState(id) == 9)
              {
                if((hitsLeftTop(id) || hitsRightTop(id)) && !hitsLeftBottom(id) && !hitsRightBottom(id))
                {
                  super.setPosition(id, super.getX(id), super.getY(id) - super.getSpeedY(id));
                }
              }
              else if(super.getState(id) == 10 && (hitsLeftBottom(id) || hitsRightBottom(id)) && !hitsLeftTop(id) && !hitsRightTop(id))
              {
                super.setPosition(id, super.getX(id), super.getY(id) - super.getSpeedY(id));
              }
              if(super.getState(id) == 9 || super.getState(id) == 10)
              {
                if(!hitsLeftBottom(id) && !hitsLeftTop(id) || !super.isFacingLeft(id))
                {
                  if((hitsRightBottom(id) || hitsRightTop(id)) && !super.isFacingLeft(id))
                  {
                    super.setPosition(id, (super.getX(id) + super.getOffsetX(id) + super.getBoxW(id)) / 16 * 16 - 1 - super.getBoxW(id) - super.getOffsetX(id), super.getY(id));
                  }
                }
                else
                {
                  super.setPosition(id, ((super.getX(id) + super.getOffsetX(id)) / 16 + 1) * 16 + 1 - super.getOffsetX(id), super.getY(id));
                }
              }
              // If either top corner is on tile 0, the box top moves down to the next 16 px line:
              // a top at 100 goes to 112.
              if(com.action.BackgroundRenderer.tileAt(super.getX(id) + super.getOffsetX(id), super.getY(id) + super.getOffsetY(id)) == 0 || com.action.BackgroundRenderer.tileAt(super.getX(id) + super.getOffsetX(id) + super.getBoxW(id), super.getY(id) + super.getOffsetY(id)) == 0)
              {
                super.setPosition(id, super.getX(id), ((super.getY(id) + super.getOffsetY(id)) / 16 + 1) * 16 - super.getOffsetY(id));
              }
            }
            else if(!hitsLeftBottom(id) && !hitsRightBottom(id) && (com.action.BackgroundRenderer.tileAt(super.getX(id) + super.getOffsetX(id), super.getY(id) + super.getOffsetY(id)) != 2 || com.action.BackgroundRenderer.tileAt(super.getX(id) + super.getOffsetX(id) + super.getBoxW(id), super.getY(id) + super.getOffsetY(id)) != 2))
            {
              super.setPosition(id, super.getX(id), super.getY(id) + 2);
            }
          }
          else if(super.getType(id) == 307)
          {
            // Type 307 in state 2 turns at ledges and walls, and takes action 3 once both feet
            // lose the ground.
            if(super.getState(id) == 2)
            {
              if(hitsLeftBottom(id) && !hitsLeftTop(id) || !hitsRightBottom(id) || !super.isFacingLeft(id))
              {
                if((!hitsRightBottom(id) || hitsRightTop(id)) && hitsLeftBottom(id) && !super.isFacingLeft(id))
                {
                  super.setFacing(id, true);
                }
              }
              else
              {
                super.setFacing(id, false);
              }
              if(!hitsLeftBottom(id) && !hitsRightBottom(id))
              {
                super.setAction(id, 3, 0);
              }
            }
            else if(super.getState(id) == 3)
            {
              // In state 3 it turns at walls. If it turned while both top corners are blocked, it
              // is pushed below the ceiling tile: a top at 100 goes to 113.
              int turned = 0;
              if(!hitsLeftBottom(id) && !hitsLeftTop(id) || !super.isFacingLeft(id))
              {
                if((hitsRightBottom(id) || hitsRightTop(id)) && !super.isFacingLeft(id))
                {
                  super.setFacing(id, true);
                  turned = 1;
                }
              }
              else
              {
                super.setFacing(id, false);
                turned = 1;
              }
              if(turned == 1 && hitsLeftTop(id) && hitsRightTop(id))
              {
                super.setPosition(id, super.getX(id), ((super.getY(id) + super.getOffsetY(id)) / 16 + 1) * 16 - super.getOffsetY(id) + 1);
              }
            }
            else if((super.getState(id) == 10 || super.getState(id) == 14) && hitsLeftTop(id) && hitsRightTop(id))
            {
              super.setPosition(id, super.getX(id), ((super.getY(id) + super.getOffsetY(id)) / 16 + 1) * 16 + 1 - super.getOffsetY(id));
            }
            // Falling: moving into a wall undoes the horizontal step. A foot on ground with the
            // probe 8 px above it free counts as landing: action 1, or 8 when grabbed.
            if(super.getSpeedY(id) > 0)
            {
              if(super.getSpeedX(id) != 0 && ((hitsLeftBottom(id) || hitsLeftTop(id)) && super.isFacingLeft(id) || (hitsRightBottom(id) || hitsRightTop(id)) && !super.isFacingLeft(id)))
              {
                super.setPosition(id, super.getX(id) - super.getSpeedX(id), super.getY(id));
              }
              if(hitsLeftBottom(id) && !hitsLeftLower(id) || hitsRightBottom(id) && !hitsRightLower(id))
              {
                if(GameScreen.gameWorld.grabbedIndex != id)
                {
                  super.setAction(id, 1, 0);
                }
                else
                {
                  super.setAction(id, 8, 0);
                }
              }
            }
            else if(super.getSpeedY(id) < 0)
            {
              // Rising: a ceiling counts only when a top corner and the inner or centre probe on
              // the same side are both solid, so clipping a wall's edge with one corner does not
              // stop it. It is then pushed 2 px below the ceiling tile.
              if(hitsLeftTop(id) && (hitsTopLeftInner(id) || hitsTopCenter(id)) || hitsRightTop(id) && (hitsTopRightInner(id) || hitsTopCenter(id)))
              {
                super.setPosition(id, super.getX(id), ((super.getY(id) + super.getOffsetY(id)) / 16 + 1) * 16 + 2 - super.getOffsetY(id));
              }
              if(super.getSpeedX(id) != 0 && ((hitsLeftBottom(id) || hitsLeftTop(id)) && super.isFacingLeft(id) || (hitsRightBottom(id) || hitsRightTop(id)) && !super.isFacingLeft(id)))
              {
                super.setPosition(id, super.getX(id) - super.getSpeedX(id), super.getY(id));
              }
            }
            // A wall ahead at body height, or a foot over the edge of a ledge, undoes the
            // horizontal step. In state 10 a foot touching ground on the facing side does the
            // same.
            if(super.getSpeedX(id) != 0 && (hitsLeftBottom(id) && !hitsRightBottom(id) && hitsBottomRightInner(id) || hitsRightTop(id) || hitsRightLower(id)) && !super.isFacingLeft(id) || (hitsRightBottom(id) && !hitsLeftBottom(id) && hitsBottomLeftInner(id) || hitsLeftTop(id) || hitsLeftLower(id)) && super.isFacingLeft(id) || super.getState(id) == 10 && (hitsLeftBottom(id) && super.isFacingLeft(id) || hitsRightBottom(id) && !super.isFacingLeft(id)))
            {
              super.setPosition(id, super.getX(id) - super.getSpeedX(id), super.getY(id));
            }
            // In state 9 with no ground under either foot it switches to action 10.
            if(!hitsLeftBottom(id) && !hitsRightBottom(id) && super.getState(id) == 9)
            {
              super.setAction(id, 10, 0);
            }
          }
          else if(super.getType(id) == 306)
          {
            // Type 306 turns away from a full-height wall while in states 2, 3, 4 and 6.
            if(super.getState(id) == 2 || super.getState(id) == 3 || super.getState(id) == 4 || super.getState(id) == 6)
            {
              if(hitsLeftTop(id) && hitsLeftBottom(id) && super.isFacingLeft(id))
              {
                super.setFacing(id, false);
              }
              else if(hitsRightTop(id) && hitsRightBottom(id) && !super.isFacingLeft(id))
              {
                super.setFacing(id, true);
              }
            }
            // Falling onto ground under both feet undoes the vertical step, and rising into a full
            // ceiling does the same. A full-height wall ahead undoes the horizontal step whether
            // rising, falling or level.
            if(super.getSpeedY(id) > 0)
            {
              if(hitsLeftBottom(id) && hitsRightBottom(id))
              {
                super.setPosition(id, super.getX(id), super.getY(id) - super.getSpeedY(id));
              }
              if(hitsLeftTop(id) && hitsLeftBottom(id) && super.isFacingLeft(id) || hitsRightTop(id) && hitsRightBottom(id) && !super.isFacingLeft(id))
              {
                super.setPosition(id, super.getX(id) - super.getSpeedX(id), super.getY(id));
              }
            }
            else if(super.getSpeedY(id) < 0)
            {
              if(hitsLeftTop(id) && hitsRightTop(id))
              {
                super.setPosition(id, super.getX(id), super.getY(id) - super.getSpeedY(id));
              }
              if(hitsLeftTop(id) && hitsLeftBottom(id) && super.isFacingLeft(id) || hitsRightTop(id) && hitsRightBottom(id) && !super.isFacingLeft(id))
              {
                super.setPosition(id, super.getX(id) - super.getSpeedX(id), super.getY(id));
              }
            }
            else if(hitsLeftTop(id) && hitsLeftBottom(id) && super.isFacingLeft(id) || hitsRightTop(id) && hitsRightBottom(id) && !super.isFacingLeft(id))
            {
              super.setPosition(id, super.getX(id) - super.getSpeedX(id), super.getY(id));
            }
          }
        }
        // Type 301 landing in state 13 switches to action 9 and sits on the 16 px grid: a bottom
        // at 205 is moved to 192.
        if(super.getType(id) == 301 && super.getState(id) == 13 && (hitsLeftBottom(id) || hitsRightBottom(id)))
        {
          super.setAction(id, 9, 0);
          super.setPosition(id, super.getX(id), (super.getY(id) + super.getOffsetY(id) + super.getBoxH(id)) / 16 * 16 - super.getBoxH(id) - super.getOffsetY(id));
        }
      }
      // The grabbed type 305 leaves before commit.
      if(super.getType(id) == 305 && id == GameScreen.gameWorld.grabbedIndex)
      {
        return;
      }
      super.commit(id);
      return;
    }
    super.commit(id);
  }
  
  /**
   * Returns 0..bound-1: the remainder of nextInt lies in -(bound-1)..bound-1 and abs folds it to
   * non-negative. bound must be positive; 0 throws ArithmeticException.
   */
  private int randomBelow(int bound)
  {
    return Math.abs(random.nextInt() % bound);
  }
  
  /**
   * Tests the top-left corner of the collision box. For type 305 every probe adds its current
   * speed, so it sees where the point will be after this step. Corner codes 2 and 4 mark the
   * bottom corners for one-way tiles in isSolidAt.
   */
  public final boolean hitsLeftTop(int id)
  {
    if(super.getType(id) == 305)
    {
      return isSolidAt(super.getX(id) + super.getOffsetX(id) + super.getSpeedX(id), super.getY(id) + super.getOffsetY(id) + super.getSpeedY(id), id, 1);
    }
    return isSolidAt(super.getX(id) + super.getOffsetX(id), super.getY(id) + super.getOffsetY(id), id, 1);
  }
  
  /**
   * Tests the bottom-left corner, which rests on the floor; corner code 2 lets one-way tiles count
   * while not rising.
   */
  public final boolean hitsLeftBottom(int id)
  {
    if(super.getType(id) == 305)
    {
      return isSolidAt(super.getX(id) + super.getOffsetX(id) + super.getSpeedX(id), super.getY(id) + super.getOffsetY(id) + super.getBoxH(id) + super.getSpeedY(id), id, 2);
    }
    return isSolidAt(super.getX(id) + super.getOffsetX(id), super.getY(id) + super.getOffsetY(id) + super.getBoxH(id), id, 2);
  }
  
  /**
   * Tests the top-right corner, one pixel column past the box's last column because it adds the
   * full width.
   */
  public final boolean hitsRightTop(int id)
  {
    if(super.getType(id) == 305)
    {
      return isSolidAt(super.getX(id) + super.getOffsetX(id) + super.getBoxW(id) + super.getSpeedX(id), super.getY(id) + super.getOffsetY(id) + super.getSpeedY(id), id, 3);
    }
    return isSolidAt(super.getX(id) + super.getOffsetX(id) + super.getBoxW(id), super.getY(id) + super.getOffsetY(id), id, 3);
  }
  
  /**
   * Tests the bottom-right corner; corner code 4 lets one-way tiles count as floor.
   */
  public final boolean hitsRightBottom(int id)
  {
    if(super.getType(id) == 305)
    {
      return isSolidAt(super.getX(id) + super.getOffsetX(id) + super.getBoxW(id) + super.getSpeedX(id), super.getY(id) + super.getOffsetY(id) + super.getBoxH(id) + super.getSpeedY(id), id, 4);
    }
    return isSolidAt(super.getX(id) + super.getOffsetX(id) + super.getBoxW(id), super.getY(id) + super.getOffsetY(id) + super.getBoxH(id), id, 4);
  }
  
  /**
   * Tests 8 px above the bottom-left corner, so a wall at body height is seen while that foot
   * stands on the floor.
   */
  public final boolean hitsLeftLower(int id)
  {
    if(super.getType(id) == 305)
    {
      return isSolidAt(super.getX(id) + super.getOffsetX(id) + super.getSpeedX(id), super.getY(id) + super.getOffsetY(id) + super.getBoxH(id) + super.getSpeedY(id) - 8, id, 5);
    }
    return isSolidAt(super.getX(id) + super.getOffsetX(id), super.getY(id) + super.getOffsetY(id) + super.getBoxH(id) - 8, id, 5);
  }
  
  /**
   * Tests 8 px above the bottom-right corner, the right-side counterpart used for wall checks
   * while grounded.
   */
  public final boolean hitsRightLower(int id)
  {
    if(super.getType(id) == 305)
    {
      return isSolidAt(super.getX(id) + super.getOffsetX(id) + super.getBoxW(id) + super.getSpeedX(id), super.getY(id) + super.getOffsetY(id) + super.getBoxH(id) + super.getSpeedY(id) - 8, id, 6);
    }
    return isSolidAt(super.getX(id) + super.getOffsetX(id) + super.getBoxW(id), super.getY(id) + super.getOffsetY(id) + super.getBoxH(id) - 8, id, 6);
  }
  
  /**
   * Tests the top edge 8 px in from the left. With the corner test it tells a real ceiling from a
   * wall edge.
   */
  public final boolean hitsTopLeftInner(int id)
  {
    if(super.getType(id) == 305)
    {
      return isSolidAt(super.getX(id) + super.getOffsetX(id) + 8 + super.getSpeedX(id), super.getY(id) + super.getOffsetY(id) + super.getSpeedY(id), id, 7);
    }
    return isSolidAt(super.getX(id) + super.getOffsetX(id) + 8, super.getY(id) + super.getOffsetY(id), id, 7);
  }
  
  /**
   * Tests the top edge 8 px in from the right, the right-side counterpart of the ceiling test.
   */
  public final boolean hitsTopRightInner(int id)
  {
    if(super.getType(id) == 305)
    {
      return isSolidAt(super.getX(id) + super.getOffsetX(id) + super.getBoxW(id) - 8 + super.getSpeedX(id), super.getY(id) + super.getOffsetY(id) + super.getSpeedY(id), id, 8);
    }
    return isSolidAt(super.getX(id) + super.getOffsetX(id) + super.getBoxW(id) - 8, super.getY(id) + super.getOffsetY(id), id, 8);
  }
  
  /**
   * Tests the midpoint of the top edge, counting a ceiling that falls between the inner probes.
   */
  public final boolean hitsTopCenter(int id)
  {
    if(super.getType(id) == 305)
    {
      return isSolidAt(super.getX(id) + super.getOffsetX(id) + super.getBoxW(id) / 2 + super.getSpeedX(id), super.getY(id) + super.getOffsetY(id) + super.getSpeedY(id), id, 9);
    }
    return isSolidAt(super.getX(id) + super.getOffsetX(id) + super.getBoxW(id) / 2, super.getY(id) + super.getOffsetY(id), id, 9);
  }
  
  /**
   * Tests the bottom edge 8 px in from the left. isSolidAt only treats codes 2 and 4 specially, so
   * this probe is blocked only by tile 1, or tile 2 for type 307.
   */
  public final boolean hitsBottomLeftInner(int id)
  {
    if(super.getType(id) == 305)
    {
      return isSolidAt(super.getX(id) + super.getOffsetX(id) + 8 + super.getSpeedX(id), super.getY(id) + super.getOffsetY(id) + super.getBoxH(id) + super.getSpeedY(id), id, 10);
    }
    return isSolidAt(super.getX(id) + super.getOffsetX(id) + 8, super.getY(id) + super.getOffsetY(id) + super.getBoxH(id), id, 10);
  }
  
  /**
   * Tests the bottom edge 8 px in from the right. It passes the same code 10 as the left one, so
   * it too ignores one-way tiles.
   */
  public final boolean hitsBottomRightInner(int id)
  {
    if(super.getType(id) == 305)
    {
      return isSolidAt(super.getX(id) + super.getOffsetX(id) + super.getBoxW(id) - 8 + super.getSpeedX(id), super.getY(id) + super.getOffsetY(id) + super.getBoxH(id) + super.getSpeedY(id), id, 10);
    }
    return isSolidAt(super.getX(id) + super.getOffsetX(id) + super.getBoxW(id) - 8, super.getY(id) + super.getOffsetY(id) + super.getBoxH(id), id, 10);
  }
  
  /**
   * Decides whether the world point (x, y) blocks entity id; corner picks the one-way rule. Points
   * on or beyond any map edge count as solid, including x or y of exactly 0, which keeps entities
   * inside the map.
   */
  private boolean isSolidAt(int x, int y, int id, int corner)
  {
    try
    {
      if(x >= com.action.BackgroundRenderer.mapWidth())
      {
        return true;
      }
      if(y >= com.action.BackgroundRenderer.mapHeight())
      {
        return true;
      }
      if(x <= 0)
      {
        return true;
      }
      if(y <= 0)
      {
        return true;
      }
      // Type 408 treats every tile except 2 as solid, so it can only move through tile-2 cells.
      if(super.getType(id) == 408)
      {
        if(com.action.BackgroundRenderer.tileAt(x, y) == 2)
        {
          return false;
        }
        return true;
      }
      // one-way platforms only block bottom corners while falling
      if(com.action.BackgroundRenderer.tileAt(x, y) == 1 || (corner == 2 || corner == 4) && super.getSpeedY(id) >= 0 && com.action.BackgroundRenderer.tileAt(x, y) == 3 && com.action.BackgroundRenderer.tileAt(x, y - 8) != 3)
      {
        return true;
      }
      // Type 307 also stands on tile 2. Every other tile is open, and so is tile 2 for other
      // types.
      if(super.getType(id) != 307 || com.action.BackgroundRenderer.tileAt(x, y) != 2)
      {
        return false;
      }
      return true;
    }
    catch(Exception e)
    {
      // An exception is logged with the entity's type, zid and state and then treated as open
      // space, so the entity keeps moving rather than stopping.
      System.out.println(new StringBuffer().append("NPCisWith:").append(e.toString()).toString());
      System.out.println(new StringBuffer().append("ID:").append(super.getType(id)).append(",ZID:").append(super.getZid(id)).append(",Act:").append(super.getState(id)).append(",bug:").append(e.toString()).toString());
      return false;
    }
  }
}
