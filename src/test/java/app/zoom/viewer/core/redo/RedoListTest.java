/*
 * Tests RedoList with commands that append their names to ran, so the order in which steps run
 * shows what was popped. Which record overload runs depends on the argument's static type.
 */
package app.zoom.viewer.core.redo;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The rules of the history: a new step drops the forward list, back and forward move one scene. */
public class RedoListTest {
	List<String> ran = new ArrayList<>( );

	ViewerCommand scene( String name ) {
		// Typed as ViewerCommand, so record picks the overload that clears the forward list.
		return ( ) -> ran.add( name );
	}

	@Test
	public void backAndForwardMoveOneSceneAndStopAtTheEnds( ) {
		RedoList list = new RedoList( );
		assertFalse( list.hasBackward( ) );
		assertFalse( list.hasForward( ) );
		list.stepBack( );
		list.stepForward( );
		assertTrue( ran.isEmpty( ) );
		list.record( scene( "A" ) );
		list.record( scene( "B" ) );
		assertTrue( list.hasBackward( ) );
		list.stepBack( );
		assertEquals( "[B]", ran.toString( ) );
		list.stepBack( );
		assertEquals( "[B, A]", ran.toString( ) );
		assertFalse( list.hasBackward( ) );
	}

	@Test
	public void aNewStepDropsTheForwardListAndAForwardStepKeepsIt( ) {
		RedoList list = new RedoList( );
		list.add( new RedoCommand( null, null ) );
		list.add( new RedoCommand( null, null ) );
		// A RedoCommand argument selects the overload that keeps both forward entries. Their
		// execute never runs, so the null player is never touched.
		list.record( new RedoCommand( null, null ) );
		assertEquals( 2, list.forwardCommands.size( ) );
		assertTrue( list.hasForward( ) );
		list.record( scene( "C" ) );
		assertFalse( list.hasForward( ) );
		assertEquals( 2, list.backwardCommands.size( ) );
	}
}
