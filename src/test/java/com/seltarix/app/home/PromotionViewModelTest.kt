/*
 * Unit-tests PromotionViewModel against an in-memory PromotionRepository whose resolve records
 * each input and then suspends on a CompletableDeferred, so the test decides when and with what a
 * load ends. With Dispatchers.Main set to an UnconfinedTestDispatcher, viewModelScope work runs
 * eagerly on the calling thread. State can therefore be asserted right after each call.
 */
package com.seltarix.app.home

import com.seltarix.app.promotion.Promotion
import com.seltarix.app.promotion.PromotionPhase
import com.seltarix.app.promotion.PromotionRepository
import com.seltarix.app.promotion.PromotionResolution
import com.seltarix.app.promotion.PromotionViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class PromotionViewModelTest {
    /**
     * Shared by every resolve in a test; completing it once resumes every load waiting on it.
     */
    private val answer = CompletableDeferred<PromotionResolution>()
    private val requests = mutableListOf<String>()
    private val viewModel = PromotionViewModel(object : PromotionRepository {
        override suspend fun resolve(input: String): PromotionResolution {
            requests += input
            return answer.await()
        }
    })
    private val promotion = Promotion("t", "s", 100, 90, null, null, 5, "5%", null, "copy")

    /**
     * Must run before the view model launches anything, since viewModelScope dispatches on
     * Dispatchers.Main.
     */
    @Before fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After fun tearDown() = Dispatchers.resetMain()

    @Test
    fun changedInputCancelsLoadAndDropsItsResult() {
        viewModel.changeInput("old")
        viewModel.resolve()
        assertEquals(PromotionPhase.Loading, viewModel.uiState.value.phase)
        // Changing input mid-load cancels it, so the later completion is dropped and the phase
        // returns to Idle instead of Resolved.
        viewModel.changeInput("new")
        answer.complete(PromotionResolution.Success(promotion))
        assertEquals("new", viewModel.uiState.value.input)
        assertEquals(PromotionPhase.Idle, viewModel.uiState.value.phase)
    }

    @Test
    fun resolveIsIgnoredWhileLoading() {
        viewModel.changeInput("item")
        viewModel.resolve()
        // The second resolve while Loading sends nothing, so requests holds a single entry.
        viewModel.resolve()
        assertEquals(listOf("item"), requests)
        answer.complete(PromotionResolution.Success(promotion))
        assertEquals(PromotionPhase.Resolved(promotion), viewModel.uiState.value.phase)
    }
}
